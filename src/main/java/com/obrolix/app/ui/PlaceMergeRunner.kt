package com.obrolix.app.ui

import com.obrolix.app.data.RecognizedPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

/**
 * Starts a verification for every entry behind the semaphore, then awaits them in order,
 * merging each verified place into [merged] and reporting progress.
 */
internal suspend fun CoroutineScope.mergeVerifiedPlaces(
    entries: List<Map.Entry<String, RecognizedPlace>>,
    gate: Semaphore,
    places: Map<String, RecognizedPlace>,
    merged: HashMap<String, RecognizedPlace>,
    onProgress: (done: Int, total: Int) -> Unit,
) {
    val jobs = entries.map { entry ->
        async(Dispatchers.IO) { verifyPlace(gate, entry) }
    }
    // Results are awaited in list order, so progress rises by one per entry.
    jobs.forEachIndexed { index, job ->
        val (verified, photoId) = job.await()
        val base = places[photoId]
        if (verified != null && base != null) {
            // Verified name and address override the existing ones, but an existing country wins
            // over the verified one.
            merged[photoId] = base.copy(
                name = verified.name ?: base.name,
                address = verified.address ?: base.address,
                country = base.country ?: verified.country,
            )
        }
        onProgress(index + 1, entries.size)
    }
}
