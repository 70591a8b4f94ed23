/*
 * Pairs a username with a request ID string; both default to null.
 */
package com.obrolix.app.data.model

data class UserRequestResult(
    val username: String? = null,
    val requestID: String? = null
)
