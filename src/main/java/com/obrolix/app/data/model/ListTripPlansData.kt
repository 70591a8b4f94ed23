/*
 * Wraps one optional ListTripPlansResult, which carries TripPlan items, defaulting to null.
 */
package com.obrolix.app.data.model

data class ListTripPlansData(
    val listTripPlans: ListTripPlansResult? = null
)
