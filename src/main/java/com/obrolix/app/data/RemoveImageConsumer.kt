/*
 * Resumes a waiting Unit continuation when Amplify reports a successful remove; the result
 * object's contents are not read.
 */
package com.obrolix.app.data

import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.result.StorageRemoveResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RemoveImageConsumer(private val cont: CancellableContinuation<Unit>) :
    Consumer<StorageRemoveResult> {
    override fun accept(result: StorageRemoveResult) {
        cont.resume(Unit)
    }
}
