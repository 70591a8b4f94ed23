/*
 * Holds photo ID, note and Int last-modified value, all nullable.
 */
package com.obrolix.app.data.model

data class TripPlanPhoto(
    val photoID: String? = null,
    val note: String? = null,
    val lastModifiedOn: Int? = null,
)
