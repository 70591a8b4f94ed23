package com.obrolix.app.ui

import com.obrolix.app.data.PlaceVerifier
import com.obrolix.app.data.RecognizedPlace
import com.obrolix.app.data.VerifiedPlace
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
        // Any thrown failure counts as unverified, so the permit is still released.
        null
    }
    gate.release()
    // The key travels with the result so the caller can match it to its photo.
    return verified to entry.key
}
