package com.obrolix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is one part of the TripEditScreen top-level declarations. It holds
// state readers for the spot edit dialog and the handler that starts the
// video picker job once a video has been chosen.

private fun spotEditText50(draftReviewText: MutableState<String>): String = draftReviewText.value
/**
 * Each reader returns the state's current value. When called during composition, it makes the
 * caller recompose whenever that state changes.
 */
private fun spotEditText53(draftTags: MutableState<String>): String = draftTags.value
private fun spotEditText56(tipText: MutableState<String>): String = tipText.value
private fun spotEditText59(restaurant: MutableState<String>): String = restaurant.value
private fun spotEditText62(dishes: MutableState<String>): String = dishes.value
private fun spotEditText65(bestHour: MutableState<String>): String = bestHour.value
private fun spotEditText68(parkingNotes: MutableState<String>): String = parkingNotes.value
private fun spotEditText71(compareVisitedPlace: MutableState<String>): String = compareVisitedPlace.value
private fun spotEditText74(compareHeadline: MutableState<String>): String = compareHeadline.value
private fun spotEditText77(compareReason: MutableState<String>): String = compareReason.value
private fun spotEditText80(compareCaveat: MutableState<String>): String = compareCaveat.value
private fun spotEditTextList86(tags: MutableState<List<String>>): List<String> = tags.value
private fun spotEditTextList89(tags: MutableState<List<String>>): List<String> = tags.value
private fun spotEditText92(comparePick: MutableState<String>): String = comparePick.value
private fun spotEditFlag95(compareVisited: MutableState<Boolean>): Boolean = compareVisited.value
/**
 * Writing the state notifies every composable that read it, so they redraw with the new flag.
 */
private fun spotEditFlagSet96(compareVisited: MutableState<Boolean>, value: Boolean) { compareVisited.value = value }
private fun spotEditFlag98(compareChoice: MutableState<Boolean>): Boolean = compareChoice.value
private fun spotEditFlagSet99(compareChoice: MutableState<Boolean>, value: Boolean) { compareChoice.value = value }

private fun spotEditVideoPickerResult(
    editSpotId: String?,
    scope: CoroutineScope,
    isPublishingVideo: MutableState<Boolean>,
    publishVisibility: AppViewModel,
    context: Context,
    spotVideos: MutableState<Boolean>,
    uri: Uri?,
) {
    val dialogSpotId = editSpotId
    // A null uri, as when the picker is dismissed, or a null or blank spot id does nothing: no job
    // starts and no state changes.
    if (uri != null && dialogSpotId != null && dialogSpotId.isNotBlank()) {
        // The publish runs in the caller's scope, so cancelling that scope also cancels a publish
        // still in progress.
        scope.launch {
            publishSpotEditVideo(
                isPublishingVideo = isPublishingVideo,
                viewModel = publishVisibility,
                context = context,
                spotId = dialogSpotId,
                selectedVideoUri = uri,
                publishedVideoIds = spotVideos,
            )
        }
    }
}
