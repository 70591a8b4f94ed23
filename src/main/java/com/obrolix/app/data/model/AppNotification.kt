/*
 * Holds one notification as flat fields: ids, a type, a time kept as a String, trip plan details
 * and the sender's details.
 */
package com.obrolix.app.data.model

/**
 * Every field defaults to null, so any subset may be missing.
 */
data class AppNotification(
    val username: String? = null,
    val notificationID: String? = null,
    val notifiedOn: String? = null,
    val type: String? = null,
    val tripPlanID: String? = null,
    val tripPlanName: String? = null,
    val fromUsername: String? = null,
    val fromDisplayName: String? = null,
    val fromIdentityID: String? = null,
    val fromHasProfileImage: Boolean? = null,
    val fromTripPlanID: String? = null,
    val fromTripPlanName: String? = null
)
