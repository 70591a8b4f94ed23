package com.obrolix.app.data.model

/**
 * Data wrapper for UpdateUserProfile response.
 *
 * @property username The username.
 * @property displayName The display name.
 * @property introduction The self introduction.
 * @property hasProfileImage Whether the user has profile image or not.
 * @property linkToTwitter The Twitter link.
 * @property linkToFacebook The Facebook link.
 * @property linkToInstagram The Instagram link.
 * @property linkToTikTok The TikTok link.
 * @property linkToYouTube The YouTube link.
 * @property linkToNicoVideo The NicoVideo link.
 * @property linkToHomepage The homepage link.
 * @property isDisplayUnreadMark The is display unread mark flag.
 */
data class UpdateUserProfileResult(
    val username: String? = null,
    val displayName: String? = null,
    val introduction: String? = null,
    val hasProfileImage: Boolean? = null,
    val linkToTwitter: String? = null,
    val linkToFacebook: String? = null,
    val linkToInstagram: String? = null,
    val linkToTikTok: String? = null,
    val linkToYouTube: String? = null,
    val linkToNicoVideo: String? = null,
    val linkToHomepage: String? = null,
    val isDisplayUnreadMark: Boolean? = null
)
