/*
 * Holds one user's profile values: names, a total point count, flags, read notification IDs,
 * social links, string timestamps and liked TripPlanKey entries.
 */
package com.obrolix.app.data.model

/**
 * Every property is nullable with a null default, so the class can be built with no arguments and
 * unset fields stay null.
 */
data class UserProfile(
    val username: String? = null,
    val identityID: String? = null,
    val displayName: String? = null,
    val gainedTotalPoints: Int? = null,
    val noMagazine: Boolean? = null,
    val readNotifications: List<String>? = null,
    val checkedLastNoticeOn: String? = null,
    val isDisplayUnreadMark: Boolean? = null,
    val hasProfileImage: Boolean? = null,
    val linkToTwitter: String? = null,
    val linkToFacebook: String? = null,
    val linkToInstagram: String? = null,
    val linkToTikTok: String? = null,
    val linkToYouTube: String? = null,
    val linkToNicoVideo: String? = null,
    val linkToHomepage: String? = null,
    val introduction: String? = null,
    val createdOn: String? = null,
    val updatedOn: String? = null,
    val likedTripPlanKeys: List<TripPlanKey>? = null
)
