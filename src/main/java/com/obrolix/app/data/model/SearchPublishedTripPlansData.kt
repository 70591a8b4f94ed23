/*
 * Wraps a nullable list of TripPlanOverview items, where null is distinct from an empty list.
 */
package com.obrolix.app.data.model

data class SearchPublishedTripPlansData(
    val searchPublishedTripPlans: List<TripPlanOverview>? = null
)
