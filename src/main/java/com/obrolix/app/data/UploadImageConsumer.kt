/*
 * Resumes a String continuation with the key Amplify reports for a finished file upload, which
 * completes the suspended upload call.
 */
package com.obrolix.app.data

import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.result.StorageUploadFileResult
import kotlinx.coroutines.CancellableContinuation

internal class UploadImageConsumer(private val cont: CancellableContinuation<String>) :
    Consumer<StorageUploadFileResult> {
    override fun accept(result: StorageUploadFileResult) {
        cont.resumeWith(Result.success(result.key))
    }
}
