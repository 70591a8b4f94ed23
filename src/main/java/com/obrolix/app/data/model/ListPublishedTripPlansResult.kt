/*
 * Pairs an optional count with an optional TripPlanOverview list; Gson reads the list from the
 * capitalized "TripPlanOverviews" key.
 */
package com.obrolix.app.data.model

import com.google.gson.annotations.SerializedName

data class ListPublishedTripPlansResult(
    val count: Int? = null,
    @SerializedName("TripPlanOverviews")
    val tripPlanOverviews: List<TripPlanOverview>? = null
)
