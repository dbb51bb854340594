package ai.tellavo.recorderclient

import io.ktor.websocket.CloseReason
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close

/**
 * Best-effort close. Close errors are dropped so they never replace the original send failure.
 */
internal suspend fun closeAfterSendFailure(session: WebSocketSession) {
    try {
        session.close(
            CloseReason(
                CloseReason.Codes.INTERNAL_ERROR,
                "Send failed",
            ),
        )
    } catch (_: Exception) {
        // Ignore close failure after a send error.
    }
}
