/*
 * Wraps a single TripPlan under createTripPlan, which stays null when absent.
 */
package com.obrolix.app.data.model

data class CreateTripPlanData(
    val createTripPlan: TripPlan? = null
)
