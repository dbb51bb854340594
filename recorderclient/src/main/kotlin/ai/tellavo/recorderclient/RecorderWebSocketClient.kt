package ai.tellavo.recorderclient

import androidx.test.platform.app.InstrumentationRegistry
import kotlin.time.Duration

/** A client that streams the app's UI to the recorder server and runs the server's commands. */
interface RecorderWebSocketClient {
    var port: Int
    var streamingInterval: Duration
    var deviceId: String

    fun init(port: Int, streamingInterval: Duration, deviceId: String): RecorderWebSocketClient

    /** Connects in the background, and reconnects until [stop]. */
    fun start()

    /** Stops for good: a stopped client cannot start again. */
    fun stop()

    fun isConnected(): Boolean

    suspend fun ping(): Boolean
}

/** The platform's client: each read gives a new one. */
val recorderClient: RecorderWebSocketClient
    get() = AndroidRecorderWebSocketClient()

private const val RECORDER_ENABLED_ARGUMENT = "tellavo.recorder.enabled"

/** Throws unless the instrumentation argument `tellavo.recorder.enabled` is exactly `true`. */
fun ensureRecorderSessionEnabled() {
    val enabled = InstrumentationRegistry.getArguments()
        .getString(RECORDER_ENABLED_ARGUMENT, "false")
        .toBooleanStrictOrNull() == true
    check(enabled) {
        "Recorder session is not enabled: run the instrumentation with -e $RECORDER_ENABLED_ARGUMENT true"
    }
}
