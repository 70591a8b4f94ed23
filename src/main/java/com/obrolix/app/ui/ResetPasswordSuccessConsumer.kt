/*
 * Returns the AuthResetPasswordResult from the reset-password success callback as the value of the
 * coroutine suspended on cont.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResetPasswordSuccessConsumer(
    val cont: CancellableContinuation<AuthResetPasswordResult>,
) : Consumer<AuthResetPasswordResult> {
    override fun accept(result: AuthResetPasswordResult) {
        cont.resume(result)
    }
}
