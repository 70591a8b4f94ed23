/*
 * Ties a nullable count to owner name, trip plan, route and spot identifiers.
 */
package com.obrolix.app.data.model

data class SpotCommentCount(
    val ownername: String? = null,
    val tripPlanID: String? = null,
    val routeID: String? = null,
    val spotId: String? = null,
    val count: Int? = null
)
