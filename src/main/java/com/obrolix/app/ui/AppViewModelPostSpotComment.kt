/*
 * Sends the text either as a question to the AI or as an ordinary board post for the target spot,
 * then sets a status message and reloads the spot's comments. On any exception the exception's
 * message, or a fallback, becomes the status instead.
 */
package com.obrolix.app.ui

internal suspend fun AppViewModel.postSpotComment(
    askAI: Boolean,
    target: SpotCommentTarget,
    content: String,
    anonymous: Boolean,
) {
    try {
        if (askAI) {
            repo.askSpotAI(
                target.ownername,
                target.tripPlanID,
                target.routeID,
                target.spotId,
                content,
                anonymous
            )
            spotCommentMessage = "AIが回答しました"
        } else {
            repo.postBbs(
                content = content,
                anonymous = anonymous,
                ownername = target.ownername,
                tripPlanID = target.tripPlanID,
                routeID = target.routeID,
                spotId = target.spotId,
            )
            spotCommentMessage = "コメントを投稿しました"
        }
        // This runs only after a successful send, so a failed post leaves the comment list as it
        // was.
        loadSpotComments()
    } catch (e: Exception) {
        spotCommentMessage = e.message ?: "投稿に失敗しました"
    } finally {
        // The sending flag is cleared on success and on failure alike.
        spotCommentSending = false
    }
}
