/*
 * Holds an optional AppNotification list, so callers must handle null separately from empty.
 */
package com.obrolix.app.data.model

data class ListNotificationsFromAppResult(
    val notifications: List<AppNotification>? = null
)
