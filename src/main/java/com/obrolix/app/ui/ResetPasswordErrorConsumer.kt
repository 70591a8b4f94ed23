/*
 * Rethrows the AuthException from the password-reset request callback at the coroutine suspended
 * on cont, so the caller can catch it directly.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ResetPasswordErrorConsumer(
    val cont: CancellableContinuation<AuthResetPasswordResult>,
) : Consumer<AuthException> {
    override fun accept(error: AuthException) {
        cont.resumeWithException(error)
    }
}
