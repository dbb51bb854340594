/*
 * Reports UI idleness within one time budget: first it waits for the main looper's queue to go
 * idle, then for an accessibility-event quiet period via UiAutomation. Both waits run in that
 * order, each getting what is left of timeoutMs, and the result is true only if both finish in
 * time.
 */
package ai.tellavo.recorderclient

import androidx.test.platform.app.InstrumentationRegistry
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal object AndroidCompositeIdleWaiter : UiIdleWaiter {
    override suspend fun awaitIdle(timeoutMs: Long): Boolean {
        val start = TimeSource.Monotonic.markNow()
        val mainQueueIdle = awaitMainQueueIdle(remainingMs(timeoutMs, start))
        val accessibilityIdle = awaitAccessibilityIdle(remainingMs(timeoutMs, start))
        return mainQueueIdle && accessibilityIdle
    }

    private suspend fun awaitMainQueueIdle(budgetMs: Long): Boolean {
        if (budgetMs <= 0) return false
        return withTimeoutOrNull(budgetMs) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val mainHandler = Handler(Looper.getMainLooper())
                // Returning false removes the handler after its first call.
                val idleHandler = MessageQueue.IdleHandler {
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                    false
                }
                // Posting makes addIdleHandler run on the main thread, so Looper.myQueue() there
                // is the main queue; removal on cancellation is posted the same way.
                mainHandler.post {
                    Looper.myQueue().addIdleHandler(idleHandler)
                }
                continuation.invokeOnCancellation {
                    mainHandler.post {
                        Looper.myQueue().removeIdleHandler(idleHandler)
                    }
                }
            }
        } != null
    }

    private suspend fun awaitAccessibilityIdle(budgetMs: Long): Boolean {
        if (budgetMs <= 0) return false
        // Half the budget, capped at 500 ms and at least 1: a 600 ms budget gives 300.
        val quietPeriodMs = minOf(500L, budgetMs / 2).coerceAtLeast(1L)
        return withContext(Dispatchers.IO) {
            // waitForIdle throws on timeout, so a successful call means the quiet period was seen.
            runCatching {
                InstrumentationRegistry
                    .getInstrumentation()
                    .uiAutomation
                    .waitForIdle(quietPeriodMs, budgetMs)
            }.isSuccess
        }
    }

    private fun remainingMs(timeoutMs: Long, start: TimeSource.Monotonic.ValueTimeMark): Long =
        timeoutMs - start.elapsedNow().inWholeMilliseconds
}
