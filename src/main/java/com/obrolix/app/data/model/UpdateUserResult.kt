package com.obrolix.app.data.model

/**
 * Data wrapper for UpdateUser response.
 *
 * @property username The username.
 * @property readNotifications The read notifications identifier list.
 * @property checkedLastNoticeOn The checked last notice on date.
 * @property isDisplayUnreadMark The is display unread mark flag.
 */
data class UpdateUserResult(
    val username: String? = null,
    val readNotifications: List<String>? = null,
    val checkedLastNoticeOn: String? = null,
    val isDisplayUnreadMark: Boolean? = null
)
