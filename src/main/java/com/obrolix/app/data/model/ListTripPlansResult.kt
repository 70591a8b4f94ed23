/*
 * Pairs an optional TripPlan list with an optional nextToken string, both null by default.
 */
package com.obrolix.app.data.model

data class ListTripPlansResult(
    val items: List<TripPlan>? = null,
    val nextToken: String? = null
)
