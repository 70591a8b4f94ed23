/*
 * Holds a username, an integer point count and an owner string; every field is nullable and
 * defaults to null.
 */
package com.obrolix.app.data.model

data class UserPointResource(
    val username: String? = null,
    val currentPoints: Int? = null,
    val owner: String? = null
)
