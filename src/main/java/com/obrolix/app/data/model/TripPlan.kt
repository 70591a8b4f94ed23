/*
 * Holds one trip plan as a flat, immutable record: owner and display details, access and public
 * settings, like and quote counts with links to other plans by key, schedule and expense values,
 * routes, timestamps, co-editing state, and translated versions of the description, tags and
 * routes.
 */
package com.obrolix.app.data.model

/**
 * Every property is nullable and defaults to null, so an instance can be built from any subset of
 * fields, and a missing value stays distinct from an empty list or zero. Because this is a data
 * class, equals, hashCode and copy compare and copy by value, so a change is made with copy and
 * named arguments.
 */
data class TripPlan(
    val username: String? = null,
    val tripPlanID: String? = null,
    val tripPlanName: String? = null,
    val tripPlanTags: List<String>? = null,
    val tripPlanCategories: List<String>? = null,
    val tripPlanPhotoList: List<TripPlanPhoto>? = null,
    val tripPlanThumbnailID: String? = null,
    val thumbnailURL: String? = null,
    val identityID: String? = null,
    val accessLevel: String? = null,
    val accessCode: String? = null,
    val publicSettings: PublicSettings? = null,
    val likedUsernames: List<String>? = null,
    val likedCount: Int? = null,
    val quoteOriginTripPlanKey: TripPlanKey? = null,
    val quoteDestinationTripPlanKeys: List<TripPlanKey>? = null,
    val quotedCount: Int? = null,
    val startAt: String? = null,
    val startDayOfWeek: Int? = null,
    val tripExpenses: Int? = null,
    val tripExpensesUnit: String? = null,
    val tripVideos: String? = null,
    val searchString: String? = null,
    val views: Int? = null,
    val routes: List<RouteModel>? = null,
    val displayName: String? = null,
    val hasProfileImage: Boolean? = null,
    val description: String? = null,
    val createdOn: String? = null,
    val updatedOn: String? = null,
    val firstPublishedOn: String? = null,
    val coEdit: Boolean? = null,
    val editingUser: String? = null,
    // Translation fields
    val translatedDesc: String? = null,
    val translatedTags: List<String>? = null,
    val translatedRoutes: List<TranslatedRoute>? = null
)
