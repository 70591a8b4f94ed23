/*
 * Runs the home screen's lists and the browse screens: timeline paging, the my tab,
 * recommendations, search, a user's page, liked and commented plans, and notifications. Each
 * loader sets its own busy flag and clears its error before launching in viewModelScope. It then
 * writes its result, or the exception message, and clears busy in finally. refreshHome picks the
 * loader from searchQuery and plansOrderBy. The timeline is held as plansPages, a list of pages.
 * markNotificationsRead waits on the notificationsJob that loadNotifications stores, so it marks
 * the list that was just loaded.
 */
package com.obrolix.app.ui

import androidx.lifecycle.viewModelScope
import com.obrolix.app.data.model.TripPlanOverview
import com.obrolix.app.data.model.UserComment
import kotlinx.coroutines.launch
import java.time.OffsetDateTime

/** What the liked and commented lists show of a plan. */
data class MyPlanSummary(
    val id: String,
    val tripName: String?,
    val dayName: String?,
    val status: String?,
    val desc: String?,
)

/** The comment side of a commented plan: whose plan, and which. */
data class MyPlanComment(
    val ownername: String?,
    val tripPlanID: String?,
    val activityabnormal: String?,
    val userscore: String?,
)

/** One row of the liked or commented plans list. */
data class MyPlanEntry(
    val plan: MyPlanSummary,
    val activityName: String? = null,
    val comment: MyPlanComment? = null,
)

/**
 * A missing tripPlanID becomes "", and the owner shown is displayName or else username; e.g.
 * displayName null, username "ken" and likedCount 3 give the status "ken · いいね 3".
 */
internal fun TripPlanOverview.toLikedEntry() = MyPlanEntry(
    MyPlanSummary(
        id = tripPlanID.orEmpty(),
        tripName = tripPlanName,
        dayName = displayName ?: username,
        status = "${displayName ?: username ?: ""} · いいね ${likedCount ?: 0}",
        desc = description,
    ),
)

/**
 * Only the id, plan name and owner come from the comment, status and desc stay null, and a null
 * commentCount reads as "コメント 0件".
 */
internal fun UserComment.toCommentedEntry() = MyPlanEntry(
    MyPlanSummary(id = tripPlanID.orEmpty(), tripName = tripPlanName, dayName = ownername, status = null, desc = null),
    activityName = "コメント ${commentCount ?: 0}件",
    comment = MyPlanComment(ownername, tripPlanID, activityabnormal = null, userscore = null),
)

// -------- Home --------

/** Reloads whichever list the home screen shows. */
fun AppViewModel.refreshHome() {
    /**
     * A non-blank search wins over the tab, so with searchQuery "kyoto" the search reruns even on
     * the recommend or my tab.
     */
    when {
        searchQuery.isNotBlank() -> searchPlans(searchQuery, searchType)
        plansOrderBy == "recommend" -> loadRecommendPlans()
        plansOrderBy == "my" -> loadMyTabPlans()
        else -> loadPlans()
    }
}

/** The timeline's first page, replacing the pages held. */
fun AppViewModel.loadPlans() {
    // A call made while a first-page load runs is dropped; plansBusy also stops loadMoreNextPage
    // from appending to pages that are about to be replaced.
    if (plansBusy) return
    // The flag is set before the launch, so a second call in the same frame already sees it.
    plansBusy = true
    plansError = null
    viewModelScope.launch {
        try {
            // A null page counts as empty: one empty page is held and the count is 0.
            val page = fetchFirstPlansPage()
            // A new list replaces the old one, which is the identity change that loadMoreNextPage
            // checks for.
            plansPages = listOf(page?.tripPlanOverviews.orEmpty())
            plansCount = page?.count ?: 0
            displayPage = 1
        } catch (e: Exception) {
            plansError = e.message ?: "プランの読み込みに失敗しました"
        } finally {
            plansBusy = false
        }
    }
}

/** Fetches the page after the last one held and shows it. */
fun AppViewModel.loadMoreNextPage() {
    // Runs only when neither kind of load is running and plansHasMore holds.
    if (plansBusy || plansLoadingMore || !plansHasMore) return
    plansLoadingMore = true
    // Captured before the launch so that the identity check after the fetch compares against the
    // pages this request extends.
    val held = plansPages
    viewModelScope.launch {
        try {
            // The page number follows the pages held: with two pages held, page 3 is fetched.
            val page = fetchMorePlansPage(held.size + 1)
            // A refresh while this page loaded replaced the pages; this page no longer follows them.
            if (plansPages !== held) return@launch
            val overviews = page?.tripPlanOverviews.orEmpty()
            // Appending makes a new list, so a later loadMoreNextPage takes this one as its held
            // pages.
            plansPages = held + listOf(overviews)
            // An empty page ends the paging even when the count says more.
            plansCount = if (overviews.isEmpty()) plansPages.sumOf { it.size } else page?.count ?: plansCount
            // Set after the count changes, so displayPage moves to the total computed from the new
            // count.
            displayPage = plansTotalPages
        } catch (e: Exception) {
            // On failure the held pages stay as they were, and clearing plansLoadingMore lets the
            // next call retry the same page.
            plansError = e.message ?: "プランの読み込みに失敗しました"
        } finally {
            plansLoadingMore = false
        }
    }
}

/**
 * Loads only when no pages are held, so returning to the timeline keeps the pages and position
 * already loaded.
 */
fun AppViewModel.resetToTimeline() {
    plansOrderBy = "firstPublishedOn"
    if (plansPages.isEmpty()) loadPlans()
}

/** Shows the my tab; HomeScreen loads its plans on entering it. */
fun AppViewModel.loadMyTab() {
    // Only the order changes here; loadMyTabPlans does the fetch.
    plansOrderBy = "my"
}

fun AppViewModel.loadMyTabPlans() {
    // Without a signed-in user nothing loads and no error is set.
    val me = username ?: return
    if (myTabBusy) return
    myTabBusy = true
    myTabError = null
    viewModelScope.launch {
        try {
            // The list is replaced whole by the user's plans.
            myTabPlans = repo.listMyTripPlans(me)
        } catch (e: Exception) {
            myTabError = e.message ?: "マイ旅程の読み込みに失敗しました"
        } finally {
            myTabBusy = false
        }
    }
}

fun AppViewModel.loadRecommendPlans() {
    // A call while recommendations are loading is dropped.
    if (recommendBusy) return
    recommendBusy = true
    recommendError = null
    viewModelScope.launch {
        try {
            recommendPlans = fetchRecommendPlans()
        } catch (e: Exception) {
            recommendError = e.message ?: "おすすめの読み込みに失敗しました"
        } finally {
            recommendBusy = false
        }
    }
}

/** Searches published plans; type is KEYWORD, PREFECTURE, TAG or USER. */
fun AppViewModel.searchPlans(query: String, type: String) {
    // The query is trimmed, and a blank query clears the search instead of sending one.
    val q = query.trim()
    if (q.isEmpty()) return clearSearch()
    // Both values are stored before the request, so refreshHome can rerun the same search and a
    // newer search can be told apart from this one.
    searchQuery = q
    searchType = type
    searchBusy = true
    searchError = null
    viewModelScope.launch {
        try {
            val found = repo.searchPublishedTripPlans(type, q)
            // A later search replaces this one; its results are then dropped.
            if (searchQuery == q && searchType == type) searchResults = found
        } catch (e: Exception) {
            searchError = e.message ?: "検索に失敗しました"
        } finally {
            searchBusy = false
        }
    }
}

fun AppViewModel.clearSearch() {
    // searchType is kept; with a blank query refreshHome falls back to the tab lists.
    searchQuery = ""
    searchResults = emptyList()
    searchError = null
}

fun AppViewModel.saveHomeScroll(index: Int, offset: Int) {
    // Kept in the view model so the home list can restore its position when the screen is shown
    // again.
    homeScrollIndex = index
    homeScrollOffset = offset
}

fun AppViewModel.openCreate() = navigate(AppRoute.TripCreate)

// -------- User page --------

fun AppViewModel.openUserPage(user: String, showBusy: Boolean = true) {
    // Reloading the same user keeps the page filled (a quiet refresh when showBusy is false); a
    // different user is cleared first so the previous user's data never shows under the new name.
    if (userPageUser?.username != user) {
        userPageUser = null
        userPageStatistics = null
        userPagePlans = emptyList()
    }
    if (showBusy) userPageBusy = true
    userPageError = null
    viewModelScope.launch {
        try {
            // A missing user stops the load before the statistics and plans are fetched.
            userPageUser = repo.getUser(user) ?: error("ユーザーが見つかりません")
            userPageStatistics = repo.getUserStatistics(user)
            userPagePlans = repo.listUserTripPlans(user)
        } catch (e: Exception) {
            userPageError = e.message ?: "ユーザー情報の読み込みに失敗しました"
        } finally {
            userPageBusy = false
        }
    }
}

// -------- Liked and commented plans --------

fun AppViewModel.loadLikedPlans() {
    // Without a sign-in an error is shown rather than returning silently.
    val me = username ?: run { likedPlansError = "ログインしてください"; return }
    likedPlansBusy = true
    likedPlansError = null
    viewModelScope.launch {
        try {
            // The user's liked keys become username/tripPlanID maps; a missing user or no keys
            // gives an empty list without calling listLikedTripPlans.
            val keys = repo.getUser(me)?.likedTripPlanKeys.orEmpty()
                .map { mapOf("username" to it.username, "tripPlanID" to it.tripPlanID) }
            likedTripPlans = if (keys.isEmpty()) emptyList() else repo.listLikedTripPlans(keys)
        } catch (e: Exception) {
            likedPlansError = e.message ?: "いいねした旅程の読み込みに失敗しました"
        } finally {
            likedPlansBusy = false
        }
    }
}

fun AppViewModel.openLikedPlan(id: String) {
    // Only plans in the loaded liked list open; the route carries the owner ("" when missing) and
    // the plan's accessCode.
    val plan = likedTripPlans.firstOrNull { it.tripPlanID == id } ?: return
    navigate(AppRoute.TripDetail(plan.username.orEmpty(), id, plan.accessCode))
}

fun AppViewModel.loadCommentedPlans() {
    // listUserComments takes no user argument; the username check only guards against a signed-out
    // state.
    if (username == null) { commentedPlansError = "ログインしてください"; return }
    commentedPlansBusy = true
    commentedPlansError = null
    viewModelScope.launch {
        try {
            userComments = repo.listUserComments()
        } catch (e: Exception) {
            commentedPlansError = e.message ?: "コメントした旅程の読み込みに失敗しました"
        } finally {
            commentedPlansBusy = false
        }
    }
}

// -------- Notifications --------

/** Loads the notifications, unless a load is already running (the home button and the screen both ask). */
fun AppViewModel.loadNotifications() {
    // Signed out, nothing loads and no error is shown.
    if (username == null || notificationsBusy) return
    notificationsBusy = true
    notificationsError = null
    // The job is kept so that markNotificationsRead can wait for this load.
    notificationsJob = viewModelScope.launch {
        try {
            notifications = repo.listNotificationsFromApp()
        } catch (e: Exception) {
            notificationsError = e.message ?: "通知の読み込みに失敗しました"
        } finally {
            notificationsBusy = false
        }
    }
}

/** Marks the listed notifications read once their load has finished. */
fun AppViewModel.markNotificationsRead() {
    val me = username ?: return
    // Captured at call time: a load started later is not waited for, and null means no load has
    // ever run.
    val loading = notificationsJob
    viewModelScope.launch {
        loading?.join()
        // Notifications without an id are skipped, and an empty result sends no request.
        val ids = notifications.mapNotNull { it.notificationID }
        if (ids.isEmpty()) return@launch
        try {
            // The read time is the device's current time in ISO-8601 form with its offset.
            repo.markNotificationsRead(me, ids, OffsetDateTime.now().toString())
        } catch (e: Exception) {
            notificationsError = e.message ?: "既読にできませんでした"
        }
    }
}

/** A board notification names the topic as "owner:topicId"; its channel is looked up. */
fun AppViewModel.openBbsTopicFromNotification(username: String, tripPlanId: String, tripName: String) {
    viewModelScope.launch {
        val channelId = try {
            // The channel lookup is made as a member, and only a topic whose id matches exactly is
            // used.
            repo.listChannelTopics(ownername = username, topicId = tripPlanId, member = true)
                .firstOrNull { it.topicId == tripPlanId }?.channelId
        } catch (e: Exception) {
            // Any failure gives a null channel, and the navigation still happens with an empty
            // channel id.
            null
        }
        navigate(AppRoute.BbsTopic(channelId.orEmpty(), username, tripPlanId, tripName))
    }
}
