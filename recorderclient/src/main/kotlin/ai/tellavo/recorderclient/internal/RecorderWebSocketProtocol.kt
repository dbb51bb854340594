package ai.tellavo.recorderclient.internal

import ai.tellavo.recorderclient.QueuedCommand
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest
import ai.tellavo.recordercore.serialization.recorderWireJson
import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The command messages of the recorder server and the client's answers. */
internal object RecorderWebSocketProtocol {
    /** The message's `requestId`, or null when it has none or is no JSON object. */
    fun extractRequestId(message: String): String? = runCatching {
        recorderWireJson.parseToJsonElement(message).jsonObject["requestId"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * One command in its shape: with `itemChildLocator` a list item child, with `listLocator` a list
     * item, else a single locator. Throws on a malformed message.
     */
    fun parse(message: String): ParsedCommandPayload {
        val json = recorderWireJson.parseToJsonElement(message).jsonObject
        return when {
            "itemChildLocator" in json -> ParsedCommandPayload.ListItemChild(
                recorderWireJson.decodeFromJsonElement(ListItemChildCommandRequest.serializer(), json)
            )
            "listLocator" in json -> ParsedCommandPayload.ListItem(
                recorderWireJson.decodeFromJsonElement(ListItemCommandRequest.serializer(), json)
            )
            else -> ParsedCommandPayload.Single(recorderWireJson.decodeFromJsonElement(CommandRequest.serializer(), json))
        }
    }

    fun encodeResponse(response: CommandResponse): String =
        recorderWireJson.encodeToString(CommandResponse.serializer(), response)
}

/** Frames waiting for the session's one sender. */
internal fun newOutboundFrameChannel(): Channel<Frame> = Channel(Channel.BUFFERED)

/** Every server command is kept until it is answered. */
internal fun newWebSocketCommandChannel(): Channel<QueuedCommand.WebSocketCommand> = Channel(Channel.UNLIMITED)

/** Only the newest waiting tree request is kept: an older capture would be stale. */
internal fun newTreeRequestChannel(): Channel<QueuedCommand.TreeRequestCommand> = Channel(Channel.CONFLATED)

/** Hands each queued frame to [send], in order, until the channel is closed and drained. */
internal suspend fun sendOutboundFrames(outbound: ReceiveChannel<Frame>, send: suspend (Frame) -> Unit) {
    for (frame in outbound) send(frame)
}
