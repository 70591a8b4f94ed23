/*
 * Wraps one nullable Boolean result, which stays null when not supplied.
 */
package com.obrolix.app.data.model

data class RemoveLikeToTripPlanData(
    val removeLikeToTripPlan: Boolean? = null
)
