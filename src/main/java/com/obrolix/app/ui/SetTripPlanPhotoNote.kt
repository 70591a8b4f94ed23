/*
 * Changes one photo's note and sends the whole photo list back in a single update.
 */
package com.obrolix.app.ui

// 旅写真1枚のメモ（note）だけを更新して保存する
suspend fun AppViewModel.setTripPlanPhotoNote(plan: com.obrolix.app.data.model.TripPlan, owner: String, planId: String, photoID: String, note: String) {
    try {
        // With no photo list it returns early, and finally still clears busy.
        val photos = plan.tripPlanPhotoList ?: return
        val updated = photos.map { if (it.photoID == photoID) it.copy(note = note) else it }
        val refreshed = repo.updateUserTripPlan(
            owner, planId, plan.accessCode,
            8, mapOf("tripPlanPhotoList" to updated.map { photoToMap(it) }),
        )
        // A null reply keeps the current plan but still reports success.
        if (refreshed != null) setEditPlan(refreshed)
        setEditMessage("写真のメモを保存しました")
    } catch (e: Exception) { setEditError(e.message ?: "写真のメモの保存に失敗しました") }
    finally { setEditBusy(false) }
}
