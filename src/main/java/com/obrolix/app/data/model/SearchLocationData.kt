/*
 * Holds a single nullable GeoLocation, and an absent value is left as null.
 */
package com.obrolix.app.data.model

data class SearchLocationData(
    val searchLocation: GeoLocation? = null
)
