/*
 * Carries a username from a withdrawal request, null unless given.
 */
package com.obrolix.app.data.model

data class WithdrawalRequestResult(
    val username: String? = null
)
