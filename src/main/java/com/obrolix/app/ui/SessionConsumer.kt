/*
 * Resumes a suspended coroutine with the auth session from the Amplify success callback, which
 * lets callback-based session fetches be awaited.
 */
package com.obrolix.app.ui

import com.amplifyframework.auth.AuthSession
import com.amplifyframework.core.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SessionConsumer(private val cont: CancellableContinuation<AuthSession>) : Consumer<AuthSession> {
    override fun accept(session: AuthSession) { cont.resume(session) }
}
