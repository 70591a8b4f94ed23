/*
 * Delivers the AuthSignInResult from the sign-in success callback as the return value of the
 * coroutine waiting on cont.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignInSuccessConsumer(
    val cont: CancellableContinuation<AuthSignInResult>,
) : Consumer<AuthSignInResult> {
    override fun accept(result: AuthSignInResult) {
        cont.resume(result)
    }
}
