/*
 * Runs one group's place recognition only after taking a permit from the shared semaphore, which
 * caps concurrent recognizer calls.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.PhotoAiRecognizer
import com.obrolix.app.data.RecognizedPlace
import kotlinx.coroutines.sync.withPermit

// 1 グループの写真を順番待ち (semaphore) してから APIで写真特定。Pair(認識結果, 先頭写真のID) を返す
internal suspend fun recognizeJob(semaphore: kotlinx.coroutines.sync.Semaphore, group: List<QuickPhoto>): Pair<RecognizedPlace?, String> {
    semaphore.withPermit {
        val files = group.take(3).map { it.input.file }
        // The group must be non-empty, since first() throws otherwise.
        val lat = group.first().lat
        val lng = group.first().lng
        // Failures from recognize become a null place instead of throwing.
        val r = runCatching {
            PhotoAiRecognizer.recognize(files, lat, lng)
        }
        return Pair(r.getOrNull(), group.first().id)
    }
}
