// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.core.common

import androidx.test.espresso.FailureHandler
import com.atiurin.ultron.listeners.notifyListeners

/** The outcome of one operation, handed once to its result handler. */
class UltronOperationResult(
    val success: Boolean,
    val exceptions: List<Throwable>,
    val description: String,
)

/**
 * Runs [operation], then hands its outcome to [resultHandler]; without a handler a failure is
 * thrown, as an unhandled Ultron operation does.
 */
internal fun runOperation(
    description: String,
    resultHandler: ((UltronOperationResult) -> Unit)?,
    operation: () -> Unit,
) {
    val result = try {
        operation()
        UltronOperationResult(true, emptyList(), description)
    } catch (e: Throwable) {
        UltronOperationResult(false, listOf(e), description)
    }
    notifyListeners(description, result.success)
    if (resultHandler != null) resultHandler(result) else if (!result.success) throw result.exceptions.last()
}

/**
 * Hands an Espresso failure straight back to [runOperation], without the screenshot and hierarchy
 * dump of Espresso's default handler: the outcome goes to the result handler instead.
 */
internal val rethrowFailure = FailureHandler { error, _ -> throw error }
