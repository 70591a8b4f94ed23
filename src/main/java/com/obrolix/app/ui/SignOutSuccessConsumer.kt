/*
 * Feeds the AuthSignOutResult given to the sign-out callback back to the coroutine suspended on
 * cont as its result.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignOutSuccessConsumer(
    val cont: CancellableContinuation<AuthSignOutResult>,
) : Consumer<AuthSignOutResult> {
    override fun accept(result: AuthSignOutResult) {
        cont.resume(result)
    }
}
