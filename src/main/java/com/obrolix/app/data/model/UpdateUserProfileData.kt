package com.obrolix.app.data.model

/**
 * Data wrapper for UpdateUserProfile response data.
 *
 * @property updateUser The result of updating user profile.
 */
data class UpdateUserProfileData(
    val updateUser: UpdateUserProfileResult? = null
)
