package ai.tellavo.recorderclient

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Waits until the UI has settled; false when it did not within the timeout. */
internal interface UiIdleWaiter {
    suspend fun awaitIdle(timeoutMs: Long): Boolean
}

/** The platform's idle signal, or null where it has none. */
internal expect fun platformUiIdleWaiter(): UiIdleWaiter?

/** Idle once two reads in a row, [pollMs] apart, give the same non-null fingerprint before the timeout. */
internal class FingerprintStabilityIdleWaiter(
    private val pollMs: Long = 100L,
    private val fingerprint: suspend () -> String?,
) : UiIdleWaiter {
    override suspend fun awaitIdle(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) {
        var previous: String? = null
        var current = fingerprint()
        while (current == null || current != previous) {
            delay(pollMs)
            previous = current
            current = fingerprint()
        }
        true
    } ?: false
}
