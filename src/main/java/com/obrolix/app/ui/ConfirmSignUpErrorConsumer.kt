/*
 * Turns an AuthException from the sign-up confirmation callback into an exception thrown where the
 * coroutine awaiting an AuthSignUpResult on cont is suspended.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ConfirmSignUpErrorConsumer(
    val cont: CancellableContinuation<AuthSignUpResult>,
) : Consumer<AuthException> {
    override fun accept(error: AuthException) {
        cont.resumeWithException(error)
    }
}
