/*
 * Wraps one nullable Int, addTripPlanViews, which is null when no count is supplied.
 */
package com.obrolix.app.data.model

data class AddTripPlanViewsData(
    val addTripPlanViews: Int? = null
)
