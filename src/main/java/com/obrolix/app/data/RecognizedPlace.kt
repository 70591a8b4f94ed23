/*
 * Carries one place whose name, location and coordinates may be absent, plus spot type and
 * confidence.
 */
package com.obrolix.app.data

data class RecognizedPlace(
    val name: String?,
    val address: String?,
    val country: String?,
    val spotType: String,
    val latitude: Double?,
    val longitude: Double?,
    val note: String?,
    val confidence: Double
)
