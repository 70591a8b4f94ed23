/*
 * Wraps one nullable Boolean, addLikeToTripPlan, which stays null unless a value is given.
 */
package com.obrolix.app.data.model

data class AddLikeToTripPlanData(
    val addLikeToTripPlan: Boolean? = null
)
