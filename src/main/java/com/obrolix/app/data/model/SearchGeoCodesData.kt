/*
 * Wraps one nullable GeoCodeResult, which is null unless a value is given.
 */
package com.obrolix.app.data.model

data class SearchGeoCodesData(
    val searchGeoCodes: GeoCodeResult? = null
)
