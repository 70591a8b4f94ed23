/*
 * Saves extra trip-plan attributes through the repository and reports the outcome in the model's
 * edit message, error and busy fields.
 */
package com.obrolix.app.ui

class UpdatePlanAttributesAction(
    private val owner: String,
    private val planId: String,
    private val attributes: Map<String, Any>,
    private val model: AppViewModel,
) {
    suspend fun execute() {
        try {
            // On a key clash the right-hand map wins, so an attributes entry for username or
            // tripPlanID replaces the given owner or planId.
            val params = mapOf<String, Any>("username" to owner, "tripPlanID" to planId) + attributes
            model.repo.updateTripPlan(params)?.let { model.editPlan = it }
            model.editMessage = "保存しました"
        } catch (e: Exception) {
            model.editError = e.message ?: "更新に失敗しました"
        } finally {
            model.editBusy = false
        }
    }
}
