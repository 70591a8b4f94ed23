/*
 * Hands the AuthSignUpResult from the confirmation success callback back to the coroutine
 * suspended on cont as its return value.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmSignUpSuccessConsumer(
    val cont: CancellableContinuation<AuthSignUpResult>,
) : Consumer<AuthSignUpResult> {
    override fun accept(result: AuthSignUpResult) {
        cont.resume(result)
    }
}
