package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.api.ApiUiFrameData

/** Work for the [CommandQueue]: a server command, or a frame capture for streaming. */
sealed class QueuedCommand {
    /**
     * One server command. [executeCommand] runs it; its answer, or the queue's failure answer, goes
     * to [onError], the command's one completion.
     */
    class WebSocketCommand(
        private val executeCommand: suspend () -> CommandResponse,
        private val onError: suspend (CommandResponse) -> Unit,
        private val requestId: String?,
    ) : QueuedCommand() {
        /** The request id that a failure answer built by the queue carries. */
        val correlationRequestId: String? get() = requestId

        suspend fun execute(): CommandResponse = executeCommand()

        suspend fun onResult(response: CommandResponse) = onError(response)
    }

    /** One frame capture: [execute] builds the frame (null when none), [onResult] sends it. */
    class TreeRequestCommand(
        val execute: suspend () -> ApiUiFrameData?,
        val onResult: suspend (ApiUiFrameData?) -> Unit,
    ) : QueuedCommand()
}
