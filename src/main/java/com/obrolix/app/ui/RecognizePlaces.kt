/*
 * Launches one IO job per photo group at once, letting the semaphore limit active calls, then
 * gathers results in target order.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.RecognizedPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.recognizePlaces(
    targets: List<List<QuickPhoto>>,
    semaphore: kotlinx.coroutines.sync.Semaphore,
    results: HashMap<String, RecognizedPlace>,
    onProgress: (Int, Int) -> Unit,
) {
    val jobs: List<Deferred<Pair<RecognizedPlace?, String>>> = targets.map { group ->
        async(Dispatchers.IO) { recognizeJob(semaphore, group) }
    }
    // Awaiting in list order reports progress as (1, n), (2, n)…, so a slow early group delays
    // later reports.
    jobs.forEachIndexed { i, job ->
        val (place, photoId) = job.await()
        // Groups without a place are left out of the results.
        if (place != null) results[photoId] = place
        onProgress(i + 1, targets.size)
    }
}
