/*
 * Fails the suspended session request by resuming its coroutine with the AuthException, so the
 * awaiting caller receives that exception as a throw.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class SessionErrorConsumer(private val cont: CancellableContinuation<AuthSession>) : Consumer<AuthException> {
    override fun accept(error: AuthException) { cont.resumeWithException(error) }
}
