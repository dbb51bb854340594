package ai.tellavo.example

import ai.tellavo.recorderclient.RecorderWebSocketClient
import ai.tellavo.recorderclient.runRecorderClient
import ai.tellavo.recorderserver.RecorderServer
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.serialization.recorderWireJson
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.UiAutomation
import android.view.accessibility.AccessibilityNodeInfo
import android.os.Handler
import android.os.Looper
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowUiAutomation

/** UiAutomation as on a device whose accessibility connection is lost until [rootsShown] is set. */
@Implements(UiAutomation::class)
class ShadowUiAutomationLosingRoots : ShadowUiAutomation() {
    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = if (rootsShown) super.getRootInActiveWindow() else null

    @Implementation
    fun getServiceInfo(): AccessibilityServiceInfo? = if (rootsShown) AccessibilityServiceInfo() else null

    companion object {
        @Volatile
        var rootsShown = false
    }
}

/** A test that runs the client the way a device does, against the stand-in recorder server. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HostedTest {
    @get:org.junit.Rule
    val session = RecorderSession()
}

/** The host (clock, Build, arguments), a stand-in server on free ports, and the clients started against it. */
class RecorderSession : ExternalResource() {
    val port = freePortPair()
    lateinit var server: RecorderServer
    private lateinit var clock: Thread
    private val clients = mutableListOf<RecorderWebSocketClient>()

    override fun before() {
        RobolectricHost.useDeviceBuild()
        clock = RobolectricHost.startClock()
        startServer(RecorderServer.newKeyStore())
    }

    override fun after() {
        clients.forEach { it.stop() }
        server.stop()
        // A stopped client may still be capturing a frame; Robolectric's teardown runOnMainSync
        // would fail beside it.
        Thread.sleep(1000)
        clock.interrupt()
    }

    fun startServer(keyStore: KeyStore?) {
        server = RecorderServer(port, keyStore, log = {}).start()
    }

    /** Starts a client; what earlier clients sent is dropped. */
    fun startClient(vararg arguments: Pair<String, String>): RecorderWebSocketClient {
        while (server.received.tryReceive().isSuccess) continue
        RobolectricHost.setInstrumentationArguments(mapOf("tellavo.recorder.enabled" to "true") + arguments)
        return runRecorderClient(port = port).also { clients += it }
    }

    /** The next message of the client that [accept] takes; null when none comes within [seconds]. */
    fun nextOrNull(seconds: Long = 30, accept: (JsonObject) -> Boolean): JsonObject? = runBlocking {
        withTimeoutOrNull(seconds * 1000) {
            var message: JsonObject
            do message = recorderWireJson.parseToJsonElement(server.received.receive()).jsonObject while (!accept(message))
            message
        }
    }

    fun next(seconds: Long = 30, accept: (JsonObject) -> Boolean): JsonObject =
        nextOrNull(seconds, accept) ?: throw AssertionError("no such message within $seconds s")

    /** The next frame that [accept] takes (a capture is not atomic: a frame may show part of a change). */
    fun nextFrame(seconds: Long = 30, accept: (ApiUiFrameData) -> Boolean = { true }): ApiUiFrameData {
        fun frame(message: JsonObject) = recorderWireJson.decodeFromJsonElement(ApiUiFrameData.serializer(), message)
        return frame(next(seconds) { RecorderServer.isFrame(it) && accept(frame(it)) })
    }

    /** Sends [command] and gives the client's answer. */
    fun command(command: String): JsonObject {
        runBlocking { withTimeout(10_000) { server.send(command) } }
        return next(accept = RecorderServer::isAnswer)
    }

    inline fun <reified T> command(request: T): JsonObject = command(recorderWireJson.encodeToString(request))
}

val JsonObject.success: Boolean get() = this["success"]!!.jsonPrimitive.boolean
val JsonObject.result: String? get() = this["result"]?.jsonPrimitive?.content

/**
 * Runs [block] on the main thread through a plain post, as on a device: Robolectric's
 * `runOnMainSync` fails while the client's own call is under way.
 */
fun <T> onMain(block: () -> T): T {
    val task = FutureTask(block)
    Handler(Looper.getMainLooper()).post(task)
    return task.get(10, TimeUnit.SECONDS)
}

fun ApiUiNode.flatten(): List<ApiUiNode> = listOf(this) + children.flatMap { it.flatten() }

private fun freePortPair(): Int {
    repeat(100) {
        val port = ServerSocket(0).use { it.localPort }
        if (port < 65535 && runCatching { ServerSocket(port + 1).close() }.isSuccess) return port
    }
    error("no two free ports in a row")
}
