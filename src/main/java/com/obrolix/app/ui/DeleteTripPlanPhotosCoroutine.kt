/*
 * Removes photos from a trip plan in several steps. It first prunes the deleted IDs from each
 * route spot and from the plan's photo list, then picks replacement thumbnails. Next it deletes
 * each image from storage, writes the pruned plan back through the repository, and reports the
 * outcome on the view model. execute must run in a coroutine, and its finally block clears the
 * busy flag whether the steps succeed or fail.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.TripPlan

internal class DeleteTripPlanPhotosCoroutine(
    val photoIDs: List<String>,
    val plan: TripPlan,
    val owner: String,
    val planId: String,
    val viewModel: AppViewModel,
) {
    suspend fun execute() {
        try {
            // A set makes each membership test across spots and photos a hash lookup.
            val deleteSet = photoIDs.toSet()
            val thumbnailNeedsReset = plan.tripPlanThumbnailID != null &&
                plan.tripPlanThumbnailID in deleteSet

            // Compute updated routes before network calls
            val newRoutes =
                plan.routes?.map { route ->
                    route.copy(
                        spots =
                            route.spots?.map { spot ->
                                val newPhotoIDs =
                                    spot.photoIDs?.filter { it !in deleteSet }
                                // A deleted spot thumbnail falls back to the spot's first
                                // surviving photo, or "" if none remain; for example, with photos
                                // [a, b] and a deleted, the thumbnail becomes b.
                                val newThumbID =
                                    if (spot.thumbnailID != null && spot.thumbnailID in deleteSet) {
                                        newPhotoIDs?.firstOrNull() ?: ""
                                    } else {
                                        spot.thumbnailID
                                    }
                                spot.copy(thumbnailID = newThumbID, photoIDs = newPhotoIDs)
                            },
                    )
                }

            val remainingPhotos =
                plan.tripPlanPhotoList?.filter { it.photoID !in deleteSet } ?: emptyList()
            // The plan thumbnail uses the same fallback, and a null thumbnail that was not deleted
            // is sent as "".
            val newThumbID =
                if (thumbnailNeedsReset) {
                    remainingPhotos.firstOrNull()?.photoID ?: ""
                } else {
                    plan.tripPlanThumbnailID ?: ""
                }

            for (photoID in photoIDs) {
                try {
                    // The storage key is planId/photoID, for example "p1/a".
                    viewModel.repo.removeImage("$planId/$photoID")
                } catch (e: Exception) {
                    // A failed removal doesn't stop the remaining deletions
                }
            }

            val input =
                buildMap<String, Any?> {
                    put("username", owner)
                    put("tripPlanID", planId)
                    put("tripPlanPhotoList", remainingPhotos.map { viewModel.photoToMap(it) })
                    put("tripPlanThumbnailID", newThumbID)
                    newRoutes?.let { put("routes", it.map { r -> viewModel.routeToMap(r) }) }
                }
            // The edit plan is replaced only when the update returns a non-null plan.
            viewModel.repo.updateTripPlan(input)?.let { viewModel.setEditPlan(it) }
            viewModel.setEditMessage("写真を削除しました")
        } catch (e: Exception) {
            viewModel.setEditError(e.message ?: "写真の削除に失敗しました")
        } finally {
            viewModel.setEditBusy(false)
        }
    }
}
