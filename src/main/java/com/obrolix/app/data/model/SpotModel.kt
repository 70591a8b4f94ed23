/*
 * Holds one spot's details; every field is nullable and defaults to null, so any subset of them
 * can be set.
 */
package com.obrolix.app.data.model

/**
 * Times stay strings; budget is a bare Int paired with budgetUnit.
 */
data class SpotModel(
    val spotId: String? = null,
    val name: String? = null,
    val departureTime: String? = null,
    val note: String? = null,
    val spotType: String? = null,
    val arrivalTime: String? = null,
    val transportation: String? = null,
    val transportationNote: String? = null,
    val thumbnailID: String? = null,
    val photoIDs: List<String>? = null,
    val videos: String? = null,
    val address: String? = null,
    val nearestStation: String? = null,
    val businessHourOpen: String? = null,
    val businessHourClose: String? = null,
    val budget: Int? = null,
    val budgetUnit: String? = null,
)
