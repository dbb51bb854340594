package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.sendOutboundFrames
import android.util.Log
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

internal suspend fun runSenderJob(
    transport: String,
    outbound: Channel<Frame>,
    session: DefaultClientWebSocketSession,
) {
    try {
        Log.d("TellavoWS", "WS_OUT: sender loop started ($transport)")
        sendOutboundFrames(outbound) { frame -> sendSenderJobFrame(session, frame) }
        Log.d("TellavoWS", "WS_OUT: sender loop ended ($transport)")
    } catch (error: CancellationException) {
        Log.d("TellavoWS", "WS_OUT: sender cancelled ($transport)")
        // Cancelling the session ensures a stopped sender never leaves the socket half-alive;
        // rethrowing keeps cancellation propagating.
        session.cancel(error)
        throw error
    } catch (error: Throwable) {
        Log.e("TellavoWS", "WS_OUT: sender failed ($transport)", error)
        // The original error is attached as the cause so the session records why it ended.
        session.cancel(
            CancellationException("WebSocket sender failed ($transport)", error),
        )
        // Rethrown so the caller still sees the real failure, not only the cancellation.
        throw error
    }
}
