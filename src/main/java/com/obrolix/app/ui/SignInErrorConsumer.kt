/*
 * Converts the sign-in failure callback into an exception thrown where the coroutine awaiting an
 * AuthSignInResult on cont is suspended.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class SignInErrorConsumer(
    val cont: CancellableContinuation<AuthSignInResult>,
) : Consumer<AuthException> {
    override fun accept(error: AuthException) {
        cont.resumeWithException(error)
    }
}
