package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.tree.UiAutomatorTreeBuilder
import ai.tellavo.recorderclient.tree.sendFingerprint
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.serialization.recorderWireJson
import android.util.Log
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun AndroidRecorderWebSocketClient.sendTreeFrame(
    apiUiFrameData: ApiUiFrameData?,
    shouldForceFirstSend: AtomicBoolean,
    outbound: SendChannel<Frame>,
    session: WebSocketSession,
) {
    fun reportSendFailure(error: Exception) {
        Log.w("RecorderWsClient", "Error sending data: ${error.message}")
        // A capture that outlived its connection leaves the next connection's state alone.
        if (currentSession === session) resetConnectionState()
        // The close runs in its own coroutine, so this returns without waiting for the close
        // handshake.
        scope.launch { closeAfterSendFailure(session) }
    }

    if (apiUiFrameData == null) {
        Log.d("RecorderWsClient", "Failed to get tree data, skipping send")
    } else {
        val roots = apiUiFrameData.accessibilityTreeRoots
        val hasHybridFallback = apiUiFrameData.apiUiNode != null
        // A hybrid tree still goes out with empty roots, but a problem is recorded. Empty roots
        // without apiUiNode leave any existing problem untouched.
        if ((roots == null || roots.isEmpty()) && hasHybridFallback) {
            val builderReason = UiAutomatorTreeBuilder.lastFailureReason
            recordProblem(
                "UiAutomator roots: 0 while hybrid tree present",
                buildString {
                    append("Hybrid tree is sent; accessibilityTreeRoots empty.")
                    if (!builderReason.isNullOrBlank()) {
                        append(" | ")
                        append(builderReason)
                    }
                    append(
                        " Possible causes: no active window (window inactive or focus elsewhere) or UiAutomation disconnected. " +
                            "Check logcat for 'Active window root not found', 'UiAutomation service owner died', 'timeout expired while flushing socket'.",
                    )
                },
            )
        } else if (!roots.isNullOrEmpty()) {
            clearProblem()
        }

        val currentFingerprint = apiUiFrameData.sendFingerprint()
        val currentScreenshot = apiUiFrameData.screenshot ?: ""
        val treeChanged = (lastSentFingerprint != currentFingerprint)
        // Screenshot changes are only logged; on their own they never trigger a send.
        val screenshotChanged = (lastScreenshot != currentScreenshot)
        // Send on a fingerprint change, on the first frame when forceSendOnStart is set, or once
        // after reconnect.
        val shouldSend = treeChanged || (forceSendOnStart && lastSentFingerprint == null) || shouldForceFirstSend.get()

        Log.d("RecorderWsClient", "Change detection:")
        Log.d("RecorderWsClient", "- Unified tree changed: $treeChanged")
        Log.d("RecorderWsClient", "- Screenshot changed: $screenshotChanged")
        Log.d("RecorderWsClient", "- Force send on start: ${forceSendOnStart && lastSentFingerprint == null}")
        Log.d("RecorderWsClient", "- Force send after reconnect: ${shouldForceFirstSend.get()}")
        Log.d("RecorderWsClient", "- Should send: $shouldSend")

        if (shouldSend) {
            // Branch order sets which reason wins when several triggers hold; reconnect comes
            // first.
            val sendReason = when {
                shouldForceFirstSend.get() -> "Connection restored - force send"
                forceSendOnStart && lastSentFingerprint == null -> "Initial data send"
                treeChanged -> "Unified tree changed"
                else -> "Unknown reason"
            }
            println("Sending data: $sendReason")

            val jsonData = recorderWireJson.encodeToString(ApiUiFrameData.serializer(), apiUiFrameData)
            Log.d(
                "RecorderWsClient",
                "Frame encoded: seq=${apiUiFrameData.seq}, chars=${jsonData.length}, " +
                    "accessibilityRoots=${apiUiFrameData.accessibilityTreeRoots?.size ?: 0}, " +
                    "hasPrimaryTree=${apiUiFrameData.apiUiNode != null || apiUiFrameData.primaryAccessibilityRootIndex != null}",
            )
            try {
                Log.d("TellavoWS", "TREE_SEND: enqueue frame len=${jsonData.length}")
                outbound.send(Frame.Text(jsonData))
                Log.d("TellavoWS", "TREE_SEND: outbound accepted")

                // Baselines move only after outbound accepted the frame. A failed enqueue leaves
                // lastSentFingerprint stale, so the next call sends again.
                synchronized(stateLock) {
                    lastSentFingerprint = currentFingerprint
                    lastScreenshot = currentScreenshot
                    // A frame without seq keeps the previous lastSentFrameSeq.
                    apiUiFrameData.seq?.let { lastSentFrameSeq = it }
                }

                // Cleared only on success, so the reconnect force survives failed attempts.
                if (shouldForceFirstSend.get()) {
                    shouldForceFirstSend.set(false)
                }

                println("Data sent successfully at ${apiUiFrameData.timestamp}")
            } catch (e: Exception) {
                // A cancelled caller is no failed send: its cancellation goes on up.
                currentCoroutineContext().ensureActive()
                reportSendFailure(e)
            }
        } else {
            Log.d("RecorderWsClient", "No changes detected, skipping data send")
            // The screenshot baseline advances even when nothing is sent. screenshotChanged
            // therefore compares with the last check, not the last send.
            synchronized(stateLock) {
                lastScreenshot = currentScreenshot
            }
        }
    }
}
