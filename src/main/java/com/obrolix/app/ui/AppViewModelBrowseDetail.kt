/*
 * Runs the plan detail screen: loading a plan, likes, translation, plan and spot comments, quoting
 * and deletion. openTripDetail resets the per-plan state. It then loads the plan, counts a view,
 * and loads the comments and spot counts one after another in a single coroutine, so a failure
 * stops every later step. Spot comments hang on spotCommentTarget: openSpotComments sets it, and
 * loadSpotComments and sendSpotComment read it. Failures go to detailMessage, except spot comment
 * failures, which go to spotCommentMessage.
 */
package com.obrolix.app.ui

import androidx.lifecycle.viewModelScope
import com.obrolix.app.data.model.TripPlan
import kotlinx.coroutines.launch
import java.util.Locale

/** Loads the plan of the route (one's own through getTripPlan), counts the view, loads comments. */
fun AppViewModel.openTripDetail(route: AppRoute.TripDetail) {
    // The shown plan is kept only when the route names the same owner and id, so reopening that
    // plan doesn't blank the screen; a different plan is cleared at once.
    if (detailPlan?.tripPlanID != route.tripPlanID || detailPlan?.username != route.username) detailPlan = null
    translatedPlan = null
    detailMessage = null
    spotCommentTarget = null
    planComments = emptyList()
    spotCommentCounts = emptyList()
    detailBusy = true
    viewModelScope.launch {
        try {
            val plan = (
                if (route.username == username) {
                    repo.getTripPlan(route.username, route.tripPlanID)
                } else {
                    repo.getPublishedTripPlan(route.username, route.tripPlanID, route.accessCode)
                }
                ) ?: error("旅程が見つかりません")
            detailPlan = plan
            // Each open counts a view; a null result keeps the view count the plan came with.
            val views = repo.addTripPlanViews(route.username, route.tripPlanID)
            if (views != null) detailPlan = plan.copy(views = views)
            // member is true only when a user is signed in.
            planComments = repo.listTopicPosts(route.username, tripPlanID = route.tripPlanID, member = username != null)
            spotCommentCounts = repo.listCommentCounts(route.username, route.tripPlanID)
        } catch (e: Exception) {
            detailMessage = e.message ?: "旅程の読み込みに失敗しました"
        } finally {
            detailBusy = false
        }
    }
}

/**
 * A signed-out user owns nothing, even a plan whose username is null.
 */
fun AppViewModel.isMyPlan(plan: TripPlan): Boolean = username != null && plan.username == username

fun AppViewModel.isLiked(plan: TripPlan): Boolean = username != null && plan.likedUsernames?.contains(username) == true

/** Likes the shown plan, or takes the like back when the user has liked it. */
fun AppViewModel.toggleLike() {
    val plan = detailPlan ?: return
    val me = username ?: run { detailMessage = "いいねするにはログインしてください"; return }
    val owner = plan.username ?: return
    val id = plan.tripPlanID ?: return
    // Read before the launch, so the request matches what the screen showed when tapped.
    val liked = isLiked(plan)
    viewModelScope.launch {
        try {
            val done = if (liked) repo.removeLikeToTripPlan(owner, id) else repo.addLikeToTripPlan(owner, id)
            // Any result but true, including null, counts as a failure and leaves the plan
            // unchanged.
            if (done != true) error("いいねを更新できませんでした")
            val likers = plan.likedUsernames.orEmpty()
            // Updated locally from the plan captured at the start: a likedCount of 5 becomes 4 on
            // unlike, and a null count with 2 likers becomes 3 on like, never below 0.
            detailPlan = plan.copy(
                likedUsernames = if (liked) likers - me else likers + me,
                likedCount = maxOf(0, (plan.likedCount ?: likers.size) + if (liked) -1 else 1),
            )
        } catch (e: Exception) {
            detailMessage = e.message ?: "いいねを更新できませんでした"
        }
    }
}

/** Fetches the plan translated into the device's language. */
fun AppViewModel.translate(plan: TripPlan, route: AppRoute.TripDetail) {
    // The plan's own id is preferred over the route's, and the language is the device locale's
    // code, such as "ja".
    translateBusy = true
    viewModelScope.launch {
        try {
            translatedPlan = repo.getTranslatedTripPlan(
                route.username,
                plan.tripPlanID ?: route.tripPlanID,
                route.accessCode,
                Locale.getDefault().language,
            ) ?: error("翻訳できませんでした")
        } catch (e: Exception) {
            detailMessage = e.message ?: "翻訳できませんでした"
        } finally {
            translateBusy = false
        }
    }
}

fun AppViewModel.clearTranslation() {
    // The screen then shows the untranslated plan again.
    translatedPlan = null
}

fun AppViewModel.postPlanComment(ownername: String, tripPlanID: String, content: String) {
    // Blank content is ignored; the trimmed content is posted under the user's name, not
    // anonymously.
    if (content.isBlank()) return
    planCommentSending = true
    viewModelScope.launch {
        try {
            repo.postBbs(content = content.trim(), anonymous = false, ownername = ownername, tripPlanID = tripPlanID)
                ?: error("コメントを投稿できませんでした")
            // After posting, the whole comment list is fetched again rather than the new post
            // being appended.
            planComments = repo.listTopicPosts(ownername, tripPlanID = tripPlanID, member = true)
        } catch (e: Exception) {
            detailMessage = e.message ?: "コメントを投稿できませんでした"
        } finally {
            planCommentSending = false
        }
    }
}

fun AppViewModel.openSpotComments(target: SpotCommentTarget) {
    // The target is set first because loadSpotComments reads it, and the old list is cleared so
    // the previous spot's comments never show.
    spotCommentTarget = target
    spotComments = emptyList()
    spotCommentMessage = null
    viewModelScope.launch {
        try {
            // loadSpotComments has no catch of its own, so its failures arrive here.
            loadSpotComments()
        } catch (e: Exception) {
            spotCommentMessage = e.message ?: "コメントの読み込みに失敗しました"
        }
    }
}

fun AppViewModel.closeSpotComments() {
    // Only the target is dropped; the comments stay until the next open clears them.
    spotCommentTarget = null
}

/** The open spot's posts, and the plan's per-spot comment counts. */
internal suspend fun AppViewModel.loadSpotComments() {
    // With no spot open, nothing is loaded and no state changes.
    val target = spotCommentTarget ?: return
    spotCommentsBusy = true
    try {
        spotComments = repo.listTopicPosts(
            target.ownername,
            tripPlanID = target.tripPlanID,
            routeID = target.routeID,
            spotId = target.spotId,
            member = username != null,
        )
        // The counts are refreshed too, so the plan's per-spot badges match the posts just loaded.
        spotCommentCounts = repo.listCommentCounts(target.ownername, target.tripPlanID)
    } finally {
        spotCommentsBusy = false
    }
}

/** Posts a comment on the open spot, or asks the AI about it. */
fun AppViewModel.sendSpotComment(askAI: Boolean, content: String, anonymous: Boolean) {
    // The target is captured here, so closing the sheet during the send doesn't change which spot
    // receives the post.
    val target = spotCommentTarget ?: return
    if (content.isBlank() || username == null) return
    spotCommentSending = true
    spotCommentMessage = null
    viewModelScope.launch { postSpotComment(askAI, target, content.trim(), anonymous) }
}

/** Copies the spots from startSpotId to endSpotId into a new private plan of the user. */
fun AppViewModel.startQuote(plan: TripPlan, route: AppRoute.TripDetail, startSpotId: String, endSpotId: String) {
    // A sign-in is required, and the source owner and id come from the route.
    val me = username ?: run { detailMessage = "引用するにはログインしてください"; return }
    detailBusy = true
    detailMessage = null
    viewModelScope.launch { quotePlan(plan, me, route.username, route.tripPlanID, startSpotId, endSpotId) }
}

/** Deletes the user's own plan, then goes back to where the user came from. */
fun AppViewModel.deleteTripPlan(route: AppRoute.TripDetail) {
    detailBusy = true
    detailMessage = null
    viewModelScope.launch {
        try {
            repo.deleteTripPlan(route.username, route.tripPlanID) ?: error("削除できませんでした")
            // The plan is removed from the my tab locally, so the list is right before any reload.
            myTabPlans = myTabPlans.filterNot { it.tripPlanID == route.tripPlanID }
            detailPlan = null
            back()
            // Runs after back(), so the profile and timeline reload behind the screen the user
            // returns to.
            loadProfile(); loadPlans()
        } catch (e: Exception) {
            detailMessage = e.message ?: "削除できませんでした"
        } finally {
            detailBusy = false
        }
    }
}
