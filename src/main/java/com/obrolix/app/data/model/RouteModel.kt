/*
 * Pairs a route ID with its ordered list of spots, and either may be null.
 */
package com.obrolix.app.data.model

data class RouteModel(
    val routeID: String? = null,
    val spots: List<SpotModel>? = null
)
