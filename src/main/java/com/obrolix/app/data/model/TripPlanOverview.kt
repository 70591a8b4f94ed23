/*
 * Holds summary fields for one trip plan: owner, name, tags, thumbnail, counts, expenses, access
 * settings and timestamps.
 */
package com.obrolix.app.data.model

/**
 * All fields default to null; timestamps are plain strings and expenses pair an Int with a unit
 * string.
 */
data class TripPlanOverview(
    val username: String? = null,
    val tripPlanID: String? = null,
    val tripPlanName: String? = null,
    val tripPlanTags: List<String>? = null,
    val tripPlanThumbnailID: String? = null,
    val identityID: String? = null,
    val likedCount: Int? = null,
    val quotedCount: Int? = null,
    val tripExpenses: Int? = null,
    val tripExpensesUnit: String? = null,
    val description: String? = null,
    val displayName: String? = null,
    val hasProfileImage: Boolean? = null,
    val accessLevel: String? = null,
    val accessCode: String? = null,
    val createdOn: String? = null,
    val updatedOn: String? = null,
    val firstPublishedOn: String? = null,
    val commentCount: Int? = null,
    val views: Int? = null,
)
