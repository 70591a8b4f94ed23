package com.obrolix.app.ui

import com.obrolix.app.data.PlaceVerifier
import com.obrolix.app.data.RecognizedPlace
import com.obrolix.app.data.VerifiedPlace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore

/** Runs one place verification behind the semaphore; null when verification fails. */
internal suspend fun verifyPlace(
    gate: Semaphore,
    entry: Map.Entry<String, RecognizedPlace>,
): Pair<VerifiedPlace?, String> {
    // All entries are started at once, and this semaphore limits how many verify concurrently.
    gate.acquire()
    val verified = try {
        PlaceVerifier.verify(entry.value)
    } catch (e: Throwable) {
        // Cancellation is passed on, after releasing the permit; any other failure counts as unverified.
        if (e is CancellationException) { gate.release(); throw e }
        null
    }
    gate.release()
    // The key travels with the result so the caller can match it to its photo.
    return verified to entry.key
}
