/*
 * Holds an optional list of UserComment values, defaulting to null.
 */
package com.obrolix.app.data.model

data class ListUserCommentsData(
    val listUserComments: List<UserComment>? = null
)
