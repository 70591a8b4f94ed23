/*
 * Fails a suspended sign-up by resuming its coroutine with the AuthException, which is then thrown
 * where the sign-up result was awaited.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class SignUpErrorConsumer(
    private val cont: CancellableContinuation<AuthSignUpResult>
) : Consumer<AuthException> {
    /**
     * A continuation can be resumed only once, so only one of the success or error consumers may
     * fire per request.
     */
    override fun accept(error: AuthException) { cont.resumeWithException(error) }
}
