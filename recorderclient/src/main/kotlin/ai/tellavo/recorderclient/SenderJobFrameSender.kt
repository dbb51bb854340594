package ai.tellavo.recorderclient

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

/**
 * Suspends until the session takes the frame; any send error propagates to the caller.
 */
internal suspend fun sendSenderJobFrame(
    session: DefaultClientWebSocketSession,
    frame: Frame,
) {
    session.send(frame)
}
