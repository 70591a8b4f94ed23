/*
 * Resumes a suspended coroutine with the current user's username from the Amplify success
 * callback, which lets callback-based user lookups be awaited.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthUser
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class UsernameConsumer(private val cont: CancellableContinuation<String?>) : Consumer<AuthUser> {
    override fun accept(user: AuthUser) { cont.resume(user.username) }
}
