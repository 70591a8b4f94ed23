/*
 * Wraps an optional list of TripPlanOverview items, null unless a list is supplied.
 */
package com.obrolix.app.data.model

data class ListLikedTripPlansData(
    val listLikedTripPlans: List<TripPlanOverview>? = null
)
