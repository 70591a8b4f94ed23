/*
 * Groups the translated spots of one route under its routeID, both optional.
 */
package com.obrolix.app.data.model

data class TranslatedRoute(
    val routeID: String? = null,
    val spots: List<TranslatedSpot>? = null
)
