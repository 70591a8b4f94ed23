/*
 * Wraps an optional ListNotificationsFromAppResult, adding one nesting level above the
 * notifications list.
 */
package com.obrolix.app.data.model

data class ListNotificationsFromAppData(
    val listNotificationsFromApp: ListNotificationsFromAppResult? = null
)
