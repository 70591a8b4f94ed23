package com.obrolix.app.data.model

/**
 * Data wrapper for UpdateUserTripPlan response data.
 *
 * @property updateUserTripPlan The result of updating user trip plan.
 */
data class UpdateUserTripPlanData(
    val updateUserTripPlan: TripPlan? = null
)
