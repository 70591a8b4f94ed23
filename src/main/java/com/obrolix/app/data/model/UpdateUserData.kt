/*
 * Wraps one UpdateUserResult in updateUser, which defaults to null.
 */
package com.obrolix.app.data.model

data class UpdateUserData(
    val updateUser: UpdateUserResult? = null,
)
