/*
 * Passes a StorageException from Amplify's getUrl error callback to the waiting coroutine, which
 * then throws it where it is suspended.
 */
package com.obrolix.app.data

import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.StorageException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ImageUrlErrorConsumer(private val cont: CancellableContinuation<String>) :
    Consumer<StorageException> {
    override fun accept(error: StorageException) {
        cont.resumeWithException(error)
    }
}
