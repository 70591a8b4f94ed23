/*
 * Turns any auth error into a null username, so the awaiting caller gets "no user" rather than an
 * exception.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class UsernameErrorConsumer(private val cont: CancellableContinuation<String?>) : Consumer<AuthException> {
    override fun accept(error: AuthException) { cont.resume(null) }
}
