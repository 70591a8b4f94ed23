/*
 * Holds an optional time-hiding flag plus start and end spot IDs and names, all null by default.
 */
package com.obrolix.app.data.model

data class PublicSettings(
    val isHideTime: Boolean? = null,
    val startSpotID: String? = null,
    val startSpotName: String? = null,
    val endSpotID: String? = null,
    val endSpotName: String? = null,
)
