/*
 * Holds the app's entire UI state as Compose snapshot state, so any screen that reads a property
 * recomposes when it changes. Navigation is an in-memory stack: navigate pushes the current route
 * and replaces it, and back pops the last entry; nothing outlives the view model. Most areas
 * follow the same pattern of data plus a Busy flag plus an Error or Message string, which the
 * extension functions set around each repository call. The two init blocks run in declaration
 * order during construction: restoreSession first, then refreshHome.
 */
package com.obrolix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obrolix.app.data.AiChatRepository
import com.obrolix.app.data.model.TripPlanOverview
import com.obrolix.app.data.model.UserProfile
import com.obrolix.app.data.model.UserStatistics

/**
 * The one view model of the app: every screen reads its Compose state and calls its members. Each
 * area keeps its state in its own region; the work lives in the AppViewModel*.kt extension files.
 */
class AppViewModel : ViewModel() {
    /**
     * A single repository instance shared by every extension function of the view model.
     */
    val repo = AiChatRepository()

    // region core
    /** The signed-in user's name, null for a guest; restored from Amplify's session at start. */
    var username by mutableStateOf<String?>(null)
    /** The signed-in user's identity, under which their own images are stored. */
    var identityId by mutableStateOf<String?>(null)
    var route by mutableStateOf<AppRoute>(AppRoute.Home)
    /**
     * The back stack is a snapshot-state list, so canGoBack, which is read by the back handler,
     * recomposes when entries are pushed or popped.
     */
    private val backStack = mutableStateListOf<AppRoute>()
    val canGoBack: Boolean get() = backStack.isNotEmpty()

    var authBusy by mutableStateOf(false)
    var authMessage by mutableStateOf<String?>(null)
    var needConfirm by mutableStateOf(false)
    var resetBusy by mutableStateOf(false)
    var resetCodeSent by mutableStateOf(false)
    var resetMessage by mutableStateOf<String?>(null)

    var profile by mutableStateOf<UserProfile?>(null)
    var profileBusy by mutableStateOf(false)
    var profileError by mutableStateOf<String?>(null)
    var statistics by mutableStateOf<UserStatistics?>(null)
    var myPlans by mutableStateOf<List<TripPlanOverview>>(emptyList())
    var myPoints by mutableStateOf<Int?>(null)
    var avatarUrl by mutableStateOf<String?>(null)
    var profileEditBusy by mutableStateOf(false)
    var profileEditMessage by mutableStateOf<String?>(null)

    /**
     * This block runs while the properties declared below are not yet initialised. restoreSession
     * only launches on the Main dispatcher, so its body runs after the constructor has finished.
     */
    init {
        restoreSession()
    }

    /** Opens a route; the current one goes on the back stack. */
    fun navigate(to: AppRoute) {
        // Skipping the current route keeps the stack free of duplicate consecutive entries;
        // re-tapping the tab already shown pushes nothing.
        if (to == route) return
        // Every other navigation pushes an entry, tab switches included. For example, going Home,
        // then Bbs, then Home leaves the stack as [Home, Bbs], so back returns to Bbs before it
        // returns to Home.
        backStack.add(route)
        route = to
    }

    /** Returns to the previous route; false when there is none. */
    fun back(): Boolean {
        if (backStack.isEmpty()) return false
        // Pops the most recent entry, last in, first out.
        route = backStack.removeAt(backStack.lastIndex)
        return true
    }

    /**
     * Tab strings not listed here are ignored.
     */
    fun selectTab(tab: String) {
        when (tab) {
            "bookmarks" -> navigate(AppRoute.LikedPlans)
            "notifications" -> navigate(AppRoute.Notifications)
            "settings" -> navigate(AppRoute.Settings)
        }
    }
    // endregion core

    // region browse
    /** Timeline pages fetched so far; the home list shows the first displayPage of them. */
    var plansPages by mutableStateOf<List<List<TripPlanOverview>>>(emptyList())
    /** The server's count of published plans, over all pages. */
    var plansCount by mutableStateOf(0)
    var displayPage by mutableStateOf(1)
    val plansTotalPages: Int get() = plansPages.size
    /**
     * plans is recomputed on every read from the first displayPage pages. With pages of 20 and 20
     * and displayPage 1, it holds 20 plans.
     */
    val plans: List<TripPlanOverview> get() = plansPages.take(displayPage).flatten()
    /**
     * There is more to show while already-fetched pages are hidden, or while the server reports
     * more plans than have been fetched. With pages of 20 and 20, displayPage 2 and plansCount 45,
     * the sum 40 is below 45, so the result is true; with plansCount 40 it is false.
     */
    val plansHasMore: Boolean get() = displayPage < plansTotalPages || plansPages.sumOf { it.size } < plansCount
    var plansBusy by mutableStateOf(false)
    var plansLoadingMore by mutableStateOf(false)
    var plansError by mutableStateOf<String?>(null)
    /** "recommend", "my", or the timeline's order field; home opens on the recommend list. */
    var plansOrderBy by mutableStateOf("recommend")
    var plansOrderAsc by mutableStateOf(false)
    var plansSecondOrder by mutableStateOf("likedCount")
    var plansSecondAsc by mutableStateOf(false)
    var recommendPlans by mutableStateOf<List<TripPlanOverview>>(emptyList())
    var recommendBusy by mutableStateOf(false)
    var recommendError by mutableStateOf<String?>(null)
    var myTabPlans by mutableStateOf<List<TripPlanOverview>>(emptyList())
    var myTabBusy by mutableStateOf(false)
    var myTabError by mutableStateOf<String?>(null)
    var searchQuery by mutableStateOf("")
    var searchType by mutableStateOf("KEYWORD")
    var searchResults by mutableStateOf<List<TripPlanOverview>>(emptyList())
    var searchBusy by mutableStateOf(false)
    var searchError by mutableStateOf<String?>(null)
    /** While a search is shown, the search field's hint names its query. */
    val plansSearchKeyword: String get() = searchQuery
    val plansSearchKeywordEditable: Boolean get() = searchQuery.isNotBlank()
    /**
     * These are plain fields, not snapshot state. Writing them never recomposes anything; they
     * only keep the home list's scroll position while other screens are shown.
     */
    var homeScrollIndex = 0
    var homeScrollOffset = 0

    var detailPlan by mutableStateOf<com.obrolix.app.data.model.TripPlan?>(null)
    var detailBusy by mutableStateOf(false)
    var detailMessage by mutableStateOf<String?>(null)
    var translatedPlan by mutableStateOf<com.obrolix.app.data.model.TripPlan?>(null)
    var translateBusy by mutableStateOf(false)
    var planComments by mutableStateOf<List<com.obrolix.app.data.model.BbsPost>>(emptyList())
    var planCommentSending by mutableStateOf(false)
    var spotCommentCounts by mutableStateOf<List<com.obrolix.app.data.model.SpotCommentCount>>(emptyList())
    var spotCommentTarget by mutableStateOf<SpotCommentTarget?>(null)
    var spotComments by mutableStateOf<List<com.obrolix.app.data.model.BbsPost>>(emptyList())
    var spotCommentsBusy by mutableStateOf(false)
    var spotCommentMessage by mutableStateOf<String?>(null)
    var spotCommentSending by mutableStateOf(false)

    var userPageUser by mutableStateOf<UserProfile?>(null)
    var userPageStatistics by mutableStateOf<UserStatistics?>(null)
    var userPagePlans by mutableStateOf<List<TripPlanOverview>>(emptyList())
    var userPageBusy by mutableStateOf(false)
    var userPageError by mutableStateOf<String?>(null)

    var likedTripPlans by mutableStateOf<List<TripPlanOverview>>(emptyList())
    /**
     * Mapped again on every read; nothing is cached.
     */
    val likedPlans: List<MyPlanEntry> get() = likedTripPlans.map { it.toLikedEntry() }
    var likedPlansBusy by mutableStateOf(false)
    var likedPlansError by mutableStateOf<String?>(null)
    var userComments by mutableStateOf<List<com.obrolix.app.data.model.UserComment>>(emptyList())
    val commentedPlans: List<MyPlanEntry> get() = userComments.map { it.toCommentedEntry() }
    var commentedPlansBusy by mutableStateOf(false)
    var commentedPlansError by mutableStateOf<String?>(null)

    var notifications by mutableStateOf<List<com.obrolix.app.data.model.AppNotification>>(emptyList())
    var notificationsBusy by mutableStateOf(false)
    var notificationsError by mutableStateOf<String?>(null)
    /**
     * The handle of the running notifications coroutine, kept so that it can be cancelled later.
     */
    internal var notificationsJob: kotlinx.coroutines.Job? = null

    /**
     * Runs after restoreSession has been launched, when the browse properties above are
     * initialised but the edit and board properties below are not.
     */
    init {
        refreshHome()
    }
    // endregion browse

    // region edit
    var createBusy by mutableStateOf(false)
    var createError by mutableStateOf<String?>(null)
    var quickCreateBusy by mutableStateOf(false)
    var quickCreateMessage by mutableStateOf<String?>(null)
    var quickCreateProgress by mutableStateOf(0f)
    var quickCreateError by mutableStateOf<String?>(null)
    var quickCreatedPlanId by mutableStateOf<String?>(null)
    var editPlan by mutableStateOf<com.obrolix.app.data.model.TripPlan?>(null)
    var editBusy by mutableStateOf(false)
    var editError by mutableStateOf<String?>(null)
    var editMessage by mutableStateOf<String?>(null)
    var hotelSearchResult by mutableStateOf<com.obrolix.app.data.HotelsInfo?>(null)
    var hotelSearchBusy by mutableStateOf(false)
    var hotelSearchError by mutableStateOf<String?>(null)
    /** The map app's `geo:` intent that the edit screen starts (openMapPicker). */
    var mapIntent by mutableStateOf<android.content.Intent?>(null)
    // endregion edit

    // region board
    var bbsChannels by mutableStateOf<List<BbsTopChannel>>(emptyList())
    var bbsChannelsBusy by mutableStateOf(false)
    var bbsChannelsError by mutableStateOf<String?>(null)
    var bbsTopics by mutableStateOf<List<com.obrolix.app.data.model.BbsTopic>>(emptyList())
    var bbsTopicsBusy by mutableStateOf(false)
    var bbsTopicsError by mutableStateOf<String?>(null)
    var bbsPosts by mutableStateOf<List<com.obrolix.app.data.model.BbsPost>>(emptyList())
    var bbsSending by mutableStateOf(false)
    var bbsMessage by mutableStateOf<String?>(null)
    /**
     * The live GraphQL subscriptions of the board. The start functions cancel any previous
     * operation before storing a new one, so at most one of each kind is active.
     */
    internal var channelTopicsOperation: com.amplifyframework.api.graphql.GraphQLOperation<*>? = null
    internal var topicPostsOperation: com.amplifyframework.api.graphql.GraphQLOperation<*>? = null
    var aiChatMessages by mutableStateOf<List<ChatMessage>>(emptyList())
    var aiChatBusy by mutableStateOf(false)
    var aiChatError by mutableStateOf<String?>(null)
    /**
     * This is not snapshot state, so reading it does not subscribe a composable. Screens that read
     * it update only because aiChatBusy or aiChatMessages change in the same step.
     */
    internal var aiChatTopic: com.obrolix.app.data.model.PostBbsResult? = null
    var settingsBusy by mutableStateOf(false)
    var settingsMessage by mutableStateOf<String?>(null)
    var notices by mutableStateOf<List<com.obrolix.app.data.model.TranslatedNtfFromMng>>(emptyList())
    var noticesBusy by mutableStateOf(false)
    var noticesError by mutableStateOf<String?>(null)
    var requestBusy by mutableStateOf(false)
    var requestMessage by mutableStateOf<String?>(null)
    var withdrawalDone by mutableStateOf(false)
    // endregion board
}
