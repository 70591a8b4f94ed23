/*
 * Bridges an Amplify failure callback to a coroutine: the AuthException passed to accept is
 * rethrown from the caller suspended on cont.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthException
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ConfirmResetPasswordErrorConsumer(
    val cont: CancellableContinuation<Unit>,
) : Consumer<AuthException> {
    override fun accept(error: AuthException) {
        cont.resumeWithException(error)
    }
}
