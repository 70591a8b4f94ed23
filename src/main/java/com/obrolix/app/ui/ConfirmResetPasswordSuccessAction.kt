/*
 * Resumes the coroutine suspended on cont with Unit when Amplify's no-result success callback
 * fires.
 */
package com.obrolix.app.ui

import com.amplifyframework.core.Action
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmResetPasswordSuccessAction(
    val cont: CancellableContinuation<Unit>,
) : Action {
    override fun call() {
        cont.resume(Unit)
    }
}
