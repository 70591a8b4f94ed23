/*
 * Wraps an optional list of TripPlanOverview items, null by default rather than empty.
 */
package com.obrolix.app.data.model

data class ListCategorizedTripPlansData(
    val listCategorizedTripPlans: List<TripPlanOverview>? = null
)
