package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.RecorderWebSocketProtocol
import ai.tellavo.recordercore.models.CommandResponse
import io.ktor.websocket.Frame
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.SendChannel

/** Frame sequence numbers: monotonic across every client of the process. */
internal object FrameSequence {
    private val last = AtomicLong()

    fun next(): Long = last.incrementAndGet()
}

/** Runs [capture] only when the screen is mirrored by screenshots. */
internal inline fun conditionalScreenshotCapture(source: String, capture: () -> String?): String? =
    if (source == "screenshot") capture() else null

/**
 * Parses one server message now (a malformed one throws here, before anything is queued) and
 * gives the queued work: run the command on [AndroidRecorderWebSocketClient.operationExecutor],
 * capture the post-action state after a mutating command (a changed frame goes out through
 * [send] first), and answer with the request id and that state.
 */
internal fun AndroidRecorderWebSocketClient.executeWebSocketCommand(
    commandData: String,
    requestId: String?,
    send: suspend (String) -> Unit,
): suspend () -> CommandResponse {
    val payload = RecorderWebSocketProtocol.parse(commandData)
    return {
        val response = payload.execute(operationExecutor)
        val postActionState = if (payload.isMutatingAction()) capturePostActionState(send) else null
        response.copy(
            requestId = requestId,
            frameSeq = postActionState?.frameSeq,
            treeChanged = postActionState?.treeChanged,
            settled = postActionState?.settled,
        )
    }
}

/** Sends each answer, encoded for the wire, through [send]. */
internal fun webSocketCommandCompletion(send: suspend (String) -> Unit): suspend (CommandResponse) -> Unit =
    { response -> send(RecorderWebSocketProtocol.encodeResponse(response)) }

/** Queues [text] for the session's sender. */
internal suspend fun wsEnqueueTextFrame(outbound: SendChannel<Frame>, text: String) {
    outbound.send(Frame.Text(text))
}
