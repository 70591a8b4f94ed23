/*
 * Pairs username and trip plan ID; either may be null.
 */
package com.obrolix.app.data.model

data class TripPlanKey(
    val username: String? = null,
    val tripPlanID: String? = null,
)
