/*
 * Passes the AuthSignUpResult from the sign-up success callback to the coroutine waiting on cont,
 * ending its suspension.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignUpSuccessConsumer(
    val cont: CancellableContinuation<AuthSignUpResult>,
) : Consumer<AuthSignUpResult> {
    override fun accept(result: AuthSignUpResult) {
        cont.resume(result)
    }
}
