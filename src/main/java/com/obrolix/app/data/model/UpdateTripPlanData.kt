/*
 * Wraps one TripPlan in updateTripPlan, which defaults to null.
 */
package com.obrolix.app.data.model

data class UpdateTripPlanData(
    val updateTripPlan: TripPlan? = null,
)
