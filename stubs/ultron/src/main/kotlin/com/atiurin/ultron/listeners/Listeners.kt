// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.listeners

import com.atiurin.ultron.log.UltronLog

private val listenersOff = ThreadLocal.withInitial { false }

/** The operation listener of this stand-in: logs each operation's outcome unless listeners are off on this thread. */
internal fun notifyListeners(description: String, success: Boolean) {
    if (!listenersOff.get()) UltronLog.info("Operation '$description' ${if (success) "succeeded" else "failed"}")
}

/** Runs [block] with the operation listeners of the calling thread switched off. */
fun <T> executeWithoutListeners(block: () -> T): T {
    val previous = listenersOff.get()
    listenersOff.set(true)
    try {
        return block()
    } finally {
        listenersOff.set(previous)
    }
}
