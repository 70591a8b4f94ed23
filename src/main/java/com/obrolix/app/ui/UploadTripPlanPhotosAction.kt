/*
 * Uploads local image files for a trip plan, then saves the plan's photo list with the new entries
 * merged in. Each file gets a fresh id from the repository and is stored under planId/fileId. The
 * combined list is sent as a type 8 update, and any returned plan replaces model.editPlan.
 * Success, error and busy state go to the model's edit fields.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.TripPlan
import com.obrolix.app.data.model.TripPlanPhoto

import java.io.File

class UploadTripPlanPhotosAction(
    private val files: List<File>,
    private val plan: TripPlan,
    private val model: AppViewModel,
    private val owner: String,
    private val planId: String,
) {
    suspend fun execute() {
        try {
            val photos = mutableListOf<TripPlanPhoto>()
            files.forEach { file ->
                val fileId = model.repo.newId()
                val objectPath = "$planId/$fileId"
                model.repo.uploadImage(objectPath, file)
                // Only the id and timestamp are recorded; the note is left empty.
                photos += TripPlanPhoto(
                    photoID = fileId,
                    lastModifiedOn = (file.lastModified() / 1000).toInt(),
                )
            }
            // Photos with no timestamp sort as 0, so they come first; sortedBy is stable, so on
            // equal times the new uploads stay ahead of existing photos.
            val merged = (photos + (plan.tripPlanPhotoList ?: emptyList()))
                .sortedBy { it.lastModifiedOn ?: 0 }
            val attrs = mapOf<String, Any>(
                "tripPlanPhotoList" to merged.map { model.photoToMap(it) },
            )
            model.repo.updateUserTripPlan(
                username = owner, tripPlanID = planId, accessCode = plan.accessCode,
                type = 8, attributes = attrs,
            )?.let { model.editPlan = it }
            model.editMessage = "写真を追加しました"
        } catch (e: Exception) {
            model.editError = e.message ?: "写真の追加に失敗しました"
        } finally {
            model.editBusy = false
        }
    }
}
