/*
 * Turns Amplify's getUrl success callback into a coroutine result by resuming the continuation
 * with the URL as a string.
 */
package com.obrolix.app.data

import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.result.StorageGetUrlResult
import kotlinx.coroutines.CancellableContinuation

internal class ImageUrlConsumer(private val cont: CancellableContinuation<String>) :
    Consumer<StorageGetUrlResult> {
    override fun accept(result: StorageGetUrlResult) {
        cont.resumeWith(Result.success(result.url.toString()))
    }
}
