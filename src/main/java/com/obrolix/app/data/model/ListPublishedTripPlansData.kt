/*
 * Wraps an optional ListPublishedTripPlansResult, which carries a count plus the overview list.
 */
package com.obrolix.app.data.model

data class ListPublishedTripPlansData(
    val listPublishedTripPlans: ListPublishedTripPlansResult? = null
)
