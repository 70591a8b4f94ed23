/*
 * Keeps six text fields of a spot, named as in SpotModel, each nullable and defaulting to null.
 */
package com.obrolix.app.data.model

data class TranslatedSpot(
    val spotId: String?=null,
    val name: String?=null,
    val note: String?=null,
    val transportationNote : String?=null,
    val address: String?=null,
    val nearestStation: String?=null,
)
