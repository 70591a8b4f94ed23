/*
 * Holds a place's optional name, address and country with a required source label.
 */
package com.obrolix.app.data

data class VerifiedPlace(
    val name: String?,
    val address: String?,
    val country: String?,
    val source: String
)
