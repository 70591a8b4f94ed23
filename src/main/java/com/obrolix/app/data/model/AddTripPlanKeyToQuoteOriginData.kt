/*
 * Wraps one nullable Boolean, addTripPlanKeyToQuoteOrigin, which defaults to null when no value
 * arrives.
 */
package com.obrolix.app.data.model

data class AddTripPlanKeyToQuoteOriginData(
    val addTripPlanKeyToQuoteOrigin: Boolean? = null
)
