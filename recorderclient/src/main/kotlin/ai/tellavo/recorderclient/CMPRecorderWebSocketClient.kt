package ai.tellavo.recorderclient

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// Example usage and factory function
fun runRecorderClient(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.milliseconds,
    deviceId: String = "test-device-001"
): RecorderWebSocketClient {
    ensureRecorderSessionEnabled()
    println("Starting RecorderWebSocketClient...")
    println("Port: $port")
    println("Streaming interval: $streamingInterval")
    println("Device ID: $deviceId")

    val client = recorderClient.init(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )
    client.start()
    return client
}

// Example of how to use it
fun runRecorder(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.milliseconds,
    deviceId: String = "test-device-001"
): Nothing = runBlocking {
    // Declared Nothing because the suspend call only ends by cancellation or exception, and
    // runBlocking holds the calling thread until then.
    runRecorderClientUntilCancelled(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId,
    )
}

/**
 * Starts the recorder and suspends until the calling coroutine is cancelled,
 * then stops the client.
 */
suspend fun runRecorderClientUntilCancelled(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.milliseconds,
    deviceId: String = "test-device-001"
): Nothing {
    val client = runRecorderClient(port, streamingInterval, deviceId)
    // awaitCancellation never returns normally, so the finally block is the only exit and stops
    // the client on cancellation.
    try {
        awaitCancellation()
    } finally {
        client.stop()
    }
}

// Blocking version that starts and stops the client (useful for testing)
fun runRecorderClientBlocking(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 1.seconds,
    deviceId: String = "test-device-001",
    durationSeconds: Long = 30L
) {
    println("Starting RecorderWebSocketClient for $durationSeconds seconds...")
    println("Port: $port")
    println("Streaming interval: $streamingInterval")
    println("Device ID: $deviceId")

    val client: RecorderWebSocketClient = recorderClient.init(port, streamingInterval, deviceId)

    // A failing start is printed and swallowed, not rethrown; finally still stops the client.
    try {
        client.start()
        println("Client started, running for $durationSeconds seconds...")
        Thread.sleep(durationSeconds * 1000)
    } catch (e: Exception) {
        println("Error running recorder client: ${e.message}")
    } finally {
        client.stop()
        println("Client stopped after $durationSeconds seconds")
    }
}

// Utility function to test connection to a running server
suspend fun testConnection(
    port: Int = 9095,
    host: String = "localhost"
): Boolean {
    // A failure in init or start returns false before any result is computed.
    val client: RecorderWebSocketClient = try {
        recorderClient.init(
            port = port,
            streamingInterval = 1.seconds,
            deviceId = "connection-test"
        ).also {
            it.start()
            // Give it a moment to establish connection; a cancelled wait stops the client and goes on up.
            try {
                delay(2000)
            } catch (e: CancellationException) {
                it.stop()
                throw e
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        println("Connection test failed: ${e.message}")
        return false
    }

    // Exceptions from the checks or from stop, cancellation aside, are reported as false rather
    // than propagated; the client is stopped whatever the checks do.
    return try {
        val isConnected = client.isConnected()
        // Ping runs only when already connected; true requires both checks to pass.
        val pingResult = if (isConnected) {
            client.ping()
        } else {
            false
        }

        client.stop()

        println("Connection test result: connected=$isConnected, ping=$pingResult")
        isConnected && pingResult
    } catch (e: Exception) {
        client.stop()
        if (e is CancellationException) throw e
        println("Connection test failed: ${e.message}")
        false
    }
}
