/*
 * Connects an instrumented test process to a recorder server over WebSocket and streams UI frames
 * to it. start launches a reconnect loop that tries TLS on port + 1 and falls back to plain ws on
 * port only when an instrumentation argument allows it. Each session gets an outbound frame
 * channel with its own sender coroutine and reads an optional session config. It then starts a
 * periodic job that queues tree captures, while incoming text frames become queued commands.
 * Connection flags, last-sent frame data and problem state are guarded by stateLock and cleared by
 * resetConnectionState on each disconnect and on stop.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.RecorderWebSocketProtocol
import ai.tellavo.recorderclient.internal.newOutboundFrameChannel
import ai.tellavo.recorderclient.tree.HybridTreeMerger
import ai.tellavo.recorderclient.tree.UiAutomatorTreeBuilder
import ai.tellavo.recorderclient.tree.UiTreeMergeResult
import ai.tellavo.recorderclient.tree.containsWebView
import ai.tellavo.recorderclient.tree.getComposeTreeWithHierarchy
import ai.tellavo.recorderclient.tree.selectCurrentUiTree
import ai.tellavo.recorderclient.tree.sendFingerprint
import ai.tellavo.recorderclient.ui.getScreenBase64
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.api.RecorderProblem
import ai.tellavo.recordercore.models.api.RecorderProblemMessage
import ai.tellavo.recordercore.models.api.contentFingerprint
import ai.tellavo.recordercore.models.api.validateTree
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.serialization.recorderWireJson

import android.annotation.SuppressLint
import android.os.Build
import android.os.DeadObjectException
import android.util.Base64
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.test.espresso.matcher.ViewMatchers
import androidx.test.platform.app.InstrumentationRegistry

import com.atiurin.ultron.extensions.performOnViewForcibly
import com.atiurin.ultron.listeners.executeWithoutListeners

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.wss
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Depth-first search that stops at the first node, the root included, whose testTag is exactly
 * "webview_container"; a tree without that tag is walked completely and yields false.
 */
internal fun hasWebViewContainer(node: ApiSemanticsNode): Boolean {
    // Check current node
    if (node.testTag == "webview_container") {
        return true
    }

    // Check all children recursively
    for (child in node.children) {
        if (hasWebViewContainer(child)) {
            return true
        }
    }

    return false
}

private fun printComposeTreeStructure(
    node: ApiSemanticsNode,
    indent: String = "",
    maxDepth: Int = 3,
    currentDepth: Int = 0
) {
    if (currentDepth >= maxDepth) {
        println("$indent... (max depth reached)")
        return
    }

    val nodeInfo = buildString {
        append("ComposeNode")
        node.testTag?.let { append(" [tag:$it]") }
        node.text?.firstOrNull()?.let { text ->
            val truncatedText = if (text.length > 20) text.take(20) + "..." else text
            append(" [text:\"$truncatedText\"]")
        }
        node.dimensions?.let { bounds ->
            append(" [${bounds.width}x${bounds.height}]")
        }
        if (node.children.isNotEmpty()) {
            append(" (${node.children.size} children)")
        }
    }

    println("$indent├─ $nodeInfo")

    // Show only the first few children
    val maxChildren = 5
    node.children.take(maxChildren).forEach { child ->
        printComposeTreeStructure(child, "$indent│  ", maxDepth, currentDepth + 1)
    }

    if (node.children.size > maxChildren) {
        println("$indent│  ... and ${node.children.size - maxChildren} more children")
    }
}

/**
 * Simple usage example
 */
fun runSimpleRecorderClient() {
    // init returns this same client and start only launches the background loop, so this function
    // returns right away without waiting for a connection.
    val androidClient = AndroidRecorderWebSocketClient()

    androidClient.init(
        port = 9095,
        streamingInterval = 2.seconds,
        deviceId = "android-device-001"
    )

    androidClient.start()
}

/**
 * All background work (reconnect loop, streaming, problem sender, command queue) runs in scope,
 * which stop cancels.
 */
class AndroidRecorderWebSocketClient : RecorderWebSocketClient{
    /**
     * Base port for plain ws; the TLS connection uses the derived securePort.
     */
    override var port = 9095
    // 1 second by default for recorder server
    override var streamingInterval = 1.seconds
    override var deviceId = "test-device-001"
    internal val forceSendOnStart = true
    /**
     * Passes a lambda rather than the value, so whenever the executor invokes it, it reads the
     * field's current value.
     */
    val operationExecutor: OperationExecutor = provideOperationExecutor { useUnmergedTree }
    /**
     * Socket reads time out after 120 s and WebSocket pings go out every 20 s; TLS uses the
     * pinning trust manager below, and the hostname check compares only the host name against the
     * three recorder host constants.
     */
    private val client = HttpClient(OkHttp) {
        install(HttpTimeout) {
            socketTimeoutMillis = 120.seconds.inWholeMilliseconds
        }
        install(WebSockets) {
            pingIntervalMillis = 20.seconds.inWholeMilliseconds
        }
        engine {
            config {
                // createRecorderTrustManager reads InstrumentationRegistry and the target app's
                // shared preferences, so this configuration needs a running instrumentation.
                val recorderTrustManager = createRecorderTrustManager()
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf(recorderTrustManager), null)
                }
                sslSocketFactory(sslContext.socketFactory, recorderTrustManager)
                hostnameVerifier { hostname, _ -> isAllowedRecorderHost(hostname) }
            }
        }
    }
    /**
     * Loop condition of the streaming job; resetConnectionState clears it, so the streaming loop
     * of a closed session exits at its next check.
     */
    private var isStreaming = false
    private var streamingJob: Job? = null
    private var reconnectionJob: Job? = null
    /**
     * SupervisorJob keeps one failed child (reconnect loop, streaming, problem sender) from
     * cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var isRunning = false
    private var maxReconnectAttempts = Int.MAX_VALUE
    private var reconnectDelay = 3.seconds
    private var reconnectDelayAfterClose = 2.seconds
    /**
     * Counts consecutive failed attempts for the log lines; runConnectedSession resets it to 0
     * once a session opens.
     */
    private var currentReconnectAttempt = 0

    /**
     * Fingerprint of the last frame actually sent; capturePostActionState compares against it to
     * decide whether the UI changed.
     */
    @Volatile internal var lastSentFingerprint: String? = null
    /**
     * Screenshot of the last sent frame; capturePostActionState stores an empty string when that
     * frame had none.
     */
    @Volatile internal var lastScreenshot: String? = null

    /** Monotonic frame seq (see [FrameSequence]), stamped on every accepted send; `@Volatile` across threads. */
    @Volatile internal var lastSentFrameSeq: Long = 0L

    /**
     * Written under stateLock, read without it by isConnected and ping.
     */
    @Volatile private var connected = false
    @Volatile internal var currentSession: WebSocketSession? = null
    /**
     * Starts false, so the very first session is not treated as a restored connection; every
     * resetConnectionState sets it to true.
     */
    @Volatile private var wasDisconnected = false

    /**
     * Shared by the periodic tree requests and the server commands, so both kinds of work enter
     * one queue.
     */
    private val commandQueue = CommandQueue(scope)

    /** Set while a session is connected; sender coroutine reads from this channel only. */
    @Volatile private var wsOutboundChannel: SendChannel<Frame>? = null

    /**
     * Guards the connection flags, the last-sent frame fields and lastRecorderProblem so related
     * fields change together.
     */
    internal val stateLock = Any()

    /** How each streaming cycle captures the screen; may be changed by the server's session config. */
    @Volatile
    internal var screenMirroringSource: String = "screenshot"

    @Volatile
    internal var useUnmergedTree: Boolean = true

    /**
     * Returns the previous wasDisconnected value, which is true only if a reset happened since the
     * last session began. Example: a session ends, resetConnectionState sets the flag, and the
     * next session gets true here, forcing its first frame, and clears the flag.
     */
    private fun setConnectionActive(session: WebSocketSession): Boolean {
        synchronized(stateLock) {
            val connectionRestored = wasDisconnected
            connected = true
            currentSession = session
            wasDisconnected = false
            return connectionRestored
        }
    }

    /**
     * Only stores the values; securePort and connectToRecorderServer read port on each attempt, so
     * a later change applies from the next connection.
     */
    override fun init(
        port: Int,
        streamingInterval: Duration,
        deviceId: String
    ): RecorderWebSocketClient {
        this.port = port
        this.streamingInterval = streamingInterval
        this.deviceId = deviceId
        return this
    }

    /**
     * Clears streaming/connection flags and drops the cached tree/screenshot of the last send.
     */
    internal fun resetConnectionState() {
        // Holding stateLock keeps a concurrent capturePostActionState update from interleaving
        // with the clearing.
        synchronized(stateLock) {
            isStreaming = false
            connected = false
            currentSession = null
            wasDisconnected = true
            lastSentFingerprint = null
            lastScreenshot = null
        }
    }

    /**
     * Computed on every read, so it follows changes to port.
     */
    private val securePort: Int
        get() = port + RECORDER_WSS_PORT_OFFSET

    @SuppressLint("NewApi")
    private fun startConnectionLoop() {
        // A second start while the loop is running only logs and returns.
        if (isRunning) {
            println("Client is already running")
            return
        }

        isRunning = true
        currentReconnectAttempt = 0
        // The problem sender lives for the client's run, across reconnects, not per session.
        startProblemSenderJob()

        // A normal return from connectToRecorderServer (server closed the session) waits
        // reconnectDelayAfterClose, 2 s, without counting an attempt; an exception waits
        // reconnectDelay, 3 s, and increments currentReconnectAttempt. The loop ends when stop
        // clears isRunning or cancels the scope.
        reconnectionJob = scope.launch {
            while (isRunning) {
                try {
                    connectToRecorderServer()
                    Log.d("RecorderWsClient", "WebSocket connection closed, will reconnect")
                    // This also clears lastSentFingerprint, so the first frame after reconnecting never
                    // matches a stale fingerprint.
                    resetConnectionState()
                    if (!isRunning) break
                    Log.d("RecorderWsClient", "Reconnecting in ${reconnectDelayAfterClose.inWholeSeconds}s...")
                    delay(reconnectDelayAfterClose)
                    continue
                } catch (e: Exception) {
                    println("WebSocket connection error: ${e.message}")
                    resetConnectionState()
                    Log.d("RecorderWsClient", "Connection lost, streaming stopped, cache cleared")
                    if (!isRunning) {
                        println("Client stopped, exiting reconnection loop")
                        break
                    }

                    currentReconnectAttempt++
                    Log.d(
                        "RecorderWsClient",
                        "Reconnecting in ${reconnectDelay.inWholeSeconds}s... (attempt $currentReconnectAttempt)"
                    )
                    delay(reconnectDelay)
                }
            }
        }

        println("WebSocket client started in background")
    }

    private suspend fun connectToRecorderServer() {
        // Set once the TLS handshake and upgrade succeed; it separates a failed secure connect,
        // which may fall back to ws, from a failure inside a running session, which is rethrown to
        // the reconnect loop.
        var secureSessionEstablished = false
        val secureHost = resolveRecorderHost()
        try {
            println("Connecting to secure WebSocket server on $secureHost:$securePort... (attempt ${currentReconnectAttempt + 1})")
            client.wss(
                method = HttpMethod.Get,
                host = secureHost,
                port = securePort,
                path = RECORDER_WEB_SOCKET_PATH
            ) {
                secureSessionEstablished = true
                runConnectedSession("wss")
            }
            // A secure session that ended normally returns here and never tries the plain ws
            // connection.
            return
        } catch (e: Exception) {
            if (secureSessionEstablished) {
                throw e
            }
            // Fallback needs the instrumentation argument to be the exact string "true"; anything
            // else, including "TRUE", leaves it disabled and the handshake error goes to the
            // reconnect loop.
            if (!isLegacyWsFallbackEnabled()) {
                Log.w(
                    "RecorderWsClient",
                    "Secure recorder connection unavailable on $secureHost:$securePort and legacy ws fallback is disabled",
                    e
                )
                throw e
            }
            Log.w(
                "RecorderWsClient",
                "Secure recorder connection unavailable on $secureHost:$securePort, falling back to ws://${resolveLegacyHost()}:$port because legacy fallback is enabled",
                e
            )
        }

        // Plain ws uses the base port and the same host as wss; failures here propagate to the
        // reconnect loop.
        val legacyHost = resolveLegacyHost()
        println("Connecting to legacy WebSocket server on $legacyHost:$port... (attempt ${currentReconnectAttempt + 1})")
        client.webSocket(
            method = HttpMethod.Get,
            host = legacyHost,
            port = port,
            path = RECORDER_WEB_SOCKET_PATH
        ) {
            runConnectedSession("ws")
        }
    }

    /**
     * First match wins: the manufacturer, model and "vbox" fingerprint check runs before the
     * generic emulator heuristics, and a device matching neither uses LOCALHOST_HOST.
     */
    private fun resolveRecorderHost(): String = when {
        isGenymotionEmulator() -> GENYMOTION_EMULATOR_HOST
        isAndroidStudioEmulator() -> ANDROID_STUDIO_EMULATOR_HOST
        else -> LOCALHOST_HOST
    }

    /**
     * Reuses the secure host, so both transports target the same machine.
     */
    private fun resolveLegacyHost(): String = resolveRecorderHost()

    /**
     * Any single match counts, so for example a device whose product name contains "sdk" is
     * treated as this emulator.
     */
    private fun isAndroidStudioEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val brand = Build.BRAND.orEmpty()
        val device = Build.DEVICE.orEmpty()
        val product = Build.PRODUCT.orEmpty()

        return fingerprint.startsWith("generic") ||
                fingerprint.contains("emulator", ignoreCase = true) ||
                model.contains("Emulator", ignoreCase = true) ||
                model.contains("Android SDK built for", ignoreCase = true) ||
                (brand.startsWith("generic") && device.startsWith("generic")) ||
                product.contains("sdk", ignoreCase = true)
    }

    private fun isGenymotionEmulator(): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()

        return manufacturer.contains("Genymotion", ignoreCase = true) ||
                fingerprint.contains("vbox", ignoreCase = true) ||
                model.contains("Genymotion", ignoreCase = true)
    }

    /**
     * Read at each failed secure attempt, so the argument is consulted per connection, not once.
     */
    private fun isLegacyWsFallbackEnabled(): Boolean =
        InstrumentationRegistry.getArguments()
            .getString("tellavo.recorder.allowLegacyWs", "false")
            .toBooleanStrictOrNull() == true

    /**
     * Checks whether the app under test owns the active window. Returns false when another
     * package's window (e.g. a system overlay) is active; defaults to `true` when
     * UiAutomation cannot describe the active window or the check throws.
     */
    private fun isAppWindowFocused(): Boolean = try {
        val instr = InstrumentationRegistry.getInstrumentation()
        val activeRoot = instr.uiAutomation.rootInActiveWindow
        val targetPackage = instr.targetContext.packageName
        val activePackage = activeRoot?.packageName?.toString()
        activePackage == null || activePackage == targetPackage
    } catch (e: Exception) {
        Log.w("RecorderWsClient", "isAppWindowFocused threw, assuming focused: ${e.message}")
        true
    }

    /**
     * Runs inside the Ktor session block and returns normally when the server closes the
     * connection, which sends the reconnect loop down its close path.
     */
    internal suspend fun DefaultClientWebSocketSession.runConnectedSession(
        transport: String
    ) {
        println("WebSocket connection established successfully via $transport")
        // Reset after the handshake, so the counter reflects only failures since the last
        // successful connection.
        currentReconnectAttempt = 0

        val outbound = newOutboundFrameChannel()
        // Published before the sender starts; ping, the problem sender and command responses
        // enqueue into this channel instead of writing to the session directly.
        wsOutboundChannel = outbound
        // Launched in the session's own scope, so it is a child of the WebSocket session.
        val senderJob = launch {
            runSenderJob(transport, outbound, this@runConnectedSession)
        }

        // Marked active only after the channel exists, so ping never sees connected without a
        // channel from this session.
        val connectionRestored = setConnectionActive(this)
        if (connectionRestored) {
            println("Connection restored after disconnection - will force send data")
        }

        try {
            // Must precede the incoming loop: it consumes the first incoming frame, waiting up to
            // 2 s for it.
            receiveSessionConfigOrDefault()

            println("Starting streaming for new connection...")
            // forceFirstSend is true only for sessions that follow a disconnect, as returned by
            // setConnectionActive.
            startStreaming(this, outbound, forceFirstSend = connectionRestored)

            // Runs until the server closes the connection or the session fails; non-text frames
            // are ignored and replies go through the outbound channel.
            for (frame in incoming) {
                when (frame) {
                    is Frame.Text -> {
                        val message = frame.readText()
                        val preview = message.take(120).replace("\n", " ")
                        Log.d(GENATEST_WS, "WS_RX: text frame len=${message.length} preview=$preview")
                        handleWebSocketCommand(message) { response ->
                            wsEnqueueTextFrame(outbound, response)
                        }
                    }
                    else -> {}
                }
            }
        } finally {
            // Clears the shared field first so other producers stop picking up this channel, then
            // closes it and joins the sender so the session does not return while its sender is
            // still running.
            wsOutboundChannel = null
            outbound.close()
            senderJob.join()
            Log.d(GENATEST_WS, "WS_OUT: channel closed, sender joined ($transport)")
        }
    }

    /**
     * The pin key includes the host resolved now, e.g. "recorder_tls_pin_localhost", so each
     * recorder host keeps its own pinned fingerprint.
     */
    private fun createRecorderTrustManager(): X509TrustManager {
        val context = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext
        val host = resolveRecorderHost()
        val pinKey = "recorder_tls_pin_$host"
        val preferences = context.getSharedPreferences(TLS_PIN_PREFERENCES, android.content.Context.MODE_PRIVATE)

        // The reset is applied once, when the trust manager is built; commit writes the removal
        // synchronously, before any handshake can read the key.
        if (shouldResetTlsPin()) {
            preferences.edit().remove(pinKey).commit()
        }

        // Trust on first use: the recorder's certificate fingerprint is pinned per host.
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates are not accepted")
            }

            /**
             * Only the first certificate of the chain is compared. The first handshake for a host
             * stores its fingerprint; later handshakes must present a certificate with the same
             * SHA-256 digest or fail with CertificateException.
             */
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val certificate = chain?.firstOrNull()
                    ?: throw CertificateException("Recorder server sent no certificate")
                val fingerprint = sha256Fingerprint(certificate)
                val pinned = preferences.getString(pinKey, null)
                if (pinned == null) {
                    preferences.edit().putString(pinKey, fingerprint).commit()
                } else if (pinned != fingerprint) {
                    throw CertificateException("Recorder certificate for $host does not match the pinned fingerprint")
                }
            }

            /**
             * Empty because acceptance rests on the pinned fingerprint, not on issuers.
             */
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
    }

    /**
     * Same strict parsing as the ws fallback flag: only the exact string "true" enables the reset.
     */
    private fun shouldResetTlsPin(): Boolean =
        InstrumentationRegistry.getArguments()
            .getString("tellavo.recorder.resetTlsPin", "false")
            .toBooleanStrictOrNull() == true

    /**
     * SHA-256 of the DER-encoded certificate is 32 bytes, which Base64 without line breaks turns
     * into a 44-character string.
     */
    private fun sha256Fingerprint(certificate: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }


    /**
     * Exact, case-sensitive match against the three constants that resolveRecorderHost can return.
     */
    private fun isAllowedRecorderHost(hostname: String): Boolean = hostname == LOCALHOST_HOST ||
        hostname == ANDROID_STUDIO_EMULATOR_HOST ||
        hostname == GENYMOTION_EMULATOR_HOST

    @SuppressLint("NewApi")
    override fun start() = startConnectionLoop()

    @RequiresApi(Build.VERSION_CODES.FROYO)
    private fun startStreaming(
        session: WebSocketSession,
        outbound: SendChannel<Frame>,
        forceFirstSend: Boolean = false
    ) {
        // Cancels the previous streaming job, so the field always refers to at most one running
        // loop.
        streamingJob?.cancel()

        // Set before the launch so the new loop does not start on a stale false left by a reset.
        isStreaming = true
        streamingJob = scope.launch {
            println("Starting data streaming with interval: $streamingInterval")
            // Cleared after the first accepted send, so only the first frame is forced.
            val shouldForceFirstSend = AtomicBoolean(forceFirstSend)

            while (isStreaming) {
                try {
                    Log.d("RecorderWsClient", "=== ATTEMPTING TO GET DATA ===")

                        // The loop does not wait for the capture itself: it enqueues the request
                        // and then sleeps streamingInterval, so a cycle starts every interval plus
                        // however long enqueue takes.
                        val treeJob = QueuedCommand.TreeRequestCommand(
                            { requestTreeCommand() },
                            { frameData -> sendTreeFrame(frameData, shouldForceFirstSend, outbound, session) },
                        )
                        Log.d("RecorderWsClient", "Adding tree request to queue")
                        commandQueue.enqueue(treeJob)
                    Log.d("RecorderWsClient", "Tree request added to queue, waiting ${streamingInterval.inWholeMilliseconds}ms")
                    delay(streamingInterval)
                } catch (e: Exception) {
                    println("Error during streaming: ${e.message}")
                    delay(streamingInterval)
                }
            }
        }
    }

    /** Per-cycle build: screenshot + Compose tree + View tree (WebView probe + merged hierarchy) + UiAutomator tree. */
    internal suspend fun buildFrameData(): ApiUiFrameData? {
        // Package of the app under test; used to build the View tree and to split accessibility
        // roots into the app's and other windows'.
        val targetPackage = InstrumentationRegistry.getInstrumentation().targetContext.packageName

        // A Compose failure yields an empty list, which also means no WebView is found through
        // Compose.
        val composeRootNodes = try {
            getComposeTreeWithHierarchy(useUnmergedTree)
        } catch (e: Exception) {
            println("ERROR getting Compose tree: ${e.message}")
            emptyList()
        }

        val hasWebViewInCompose = composeRootNodes.any { hasWebViewContainer(it) }

        // Skip View-tree walking when another window (e.g. a system overlay) is active.
        val windowFocused = isAppWindowFocused()
        // Kept from the probe below and reused for merging, so the View tree is built a second
        // time only if the probe did not produce it.
        var viewUiTree: ApiUiNode? = null
        var hasWebViewInView = false
        val androidWindowTreeBuilder = AndroidWindowTreeBuilder()

        if (windowFocused) {
            // Probe for WebView in the View tree so we know whether to wait for it to render.
            try {
                executeWithoutListeners {
                    ViewMatchers.isRoot().performOnViewForcibly {
                        viewUiTree = androidWindowTreeBuilder.buildTree(rootView, targetPackage)
                        hasWebViewInView = viewUiTree?.containsWebView() ?: false
                    }
                }
            } catch (e: Exception) {
                Log.w("RecorderWsClient", "Failed to check View tree for WebView: ${e.message}")
            }
        } else {
            Log.d("RecorderWsClient", "App window is not focused (system overlay on top) — skipping View tree WebView check")
        }

        // Give WebView content time to render before the trees are captured.
        if (hasWebViewInCompose || hasWebViewInView) {
            Log.d("RecorderWsClient", "WebView detected (Compose=$hasWebViewInCompose, View=$hasWebViewInView), waiting for render...")
            delay(500)
        }

        // Capture goes through conditionalScreenshotCapture with the session's
        // screenMirroringSource; inside, an exception becomes a null screenshot instead of failing
        // the frame.
        val currentScreenshot: String? = conditionalScreenshotCapture(screenMirroringSource) {
            try {
                executeWithoutListeners {
                    getScreenBase64()
                }
            } catch (e: Exception) {
                println("ERROR getting screenshot: ${e.message}")
                null
            }
        }

        Log.d("RecorderWsClient", "Compose root nodes size ${composeRootNodes.size}")
        Log.d("RecorderWsClient", "Screenshot obtained: ${currentScreenshot != null && currentScreenshot.isNotEmpty()}")

        var uiTreeData: UiTreeMergeResult? = null
        // Assigned inside the listener-free block before any merge step, so the roots still ship
        // if merging throws afterwards.
        var accessibilityRootsToSend: List<ApiUiNode> = emptyList()

        // Tree capture runs with Ultron listeners disabled.
        try {
            executeWithoutListeners {
                // Build a tree for every window exposed through accessibility, not just the app's.
                val allUiautomatorRoots: List<ApiUiNode> = try {
                    // DeadObjectException has its own branch only for its log message; both
                    // failures fall back to no roots.
                    UiAutomatorTreeBuilder().buildAllWindowTrees()
                } catch (e: DeadObjectException) {
                    Log.w("RecorderWsClient", "DeadObjectException while building UiAutomator tree, using empty list")
                    emptyList()
                } catch (e: Exception) {
                    Log.w("RecorderWsClient", "Exception while building UiAutomator tree: ${e.message}")
                    emptyList()
                }
                // Every captured accessibility root is sent with the frame.
                accessibilityRootsToSend = allUiautomatorRoots

                // Only app-package roots are considered for WebView detection and merging.
                val appUiautomatorRoots = allUiautomatorRoots.filter { it.packageName == targetPackage }
                val hasWebViewInUiAutomator = appUiautomatorRoots.any { it.containsWebView() }

                Log.d(
                    "RecorderWsClient",
                    "WebView check: Compose=$hasWebViewInCompose, View=$hasWebViewInView, UiAutomator=$hasWebViewInUiAutomator " +
                        "(app roots: ${appUiautomatorRoots.size}, total: ${allUiautomatorRoots.size})"
                )

                // Without a focused app window there is no View tree to merge; only the
                // accessibility roots collected above are sent.
                if (!windowFocused) {
                    uiTreeData = null
                    val systemRootsCount = allUiautomatorRoots.size - appUiautomatorRoots.size
                    val systemRootPackages = allUiautomatorRoots
                        .filter { it.packageName != targetPackage }
                        .mapNotNull { it.packageName }
                        .distinct()
                    Log.d(
                        "RecorderWsClient",
                        "App window not focused — hybrid tree skipped. Accessibility roots — app: ${appUiautomatorRoots.size}, " +
                            "system: $systemRootsCount $systemRootPackages, total: ${allUiautomatorRoots.size}"
                    )
                } else {
                ViewMatchers.isRoot().performOnViewForcibly {
                    val finalViewUiTree = viewUiTree ?: androidWindowTreeBuilder.buildTree(rootView, targetPackage)

                    // App-package accessibility roots are passed to the merger only when a WebView was found.
                    val includeAppUiautomator = finalViewUiTree.containsWebView() || hasWebViewInCompose || hasWebViewInUiAutomator
                    // Passes null, not an empty list, when no WebView was found.
                    val appAccessibilityRoots = if (includeAppUiautomator) appUiautomatorRoots else null

                    // Create unified tree using the hybrid tree merger
                    val merger = HybridTreeMerger()
                    // The result's statistics go into the frame, and its tree is checked by
                    // validateTree below.
                    uiTreeData = merger.mergeTree(
                        finalViewUiTree,
                        composeRootNodes,
                        appAccessibilityRoots
                    )

                    val systemRootsCount = allUiautomatorRoots.size - appUiautomatorRoots.size
                    val systemRootPackages = allUiautomatorRoots
                        .filter { it.packageName != targetPackage }
                        .mapNotNull { it.packageName }
                        .distinct()
                    Log.d(
                        "RecorderWsClient",
                        "Unified tree created: ${uiTreeData?.statistics}, " +
                            "merger input app roots: ${appAccessibilityRoots?.size ?: 0}, " +
                            "accessibility roots — app: ${appUiautomatorRoots.size}, " +
                            "system: $systemRootsCount $systemRootPackages, total: ${allUiautomatorRoots.size}"
                    )
                }
                }
            }
        } catch (e: DeadObjectException) {
            Log.w("RecorderWsClient", "DeadObjectException in executeWithoutListeners, skipping UiAutomator tree")
            uiTreeData = null
        } catch (e: Exception) {
            Log.w("RecorderWsClient", "ERROR creating unified tree: ${e.message}")
            e.printStackTrace()
            uiTreeData = null
        }

        // Validate the tree doesn't have circular references before sending.
        // The tree may be omitted for this tick; accessibilityRootsToSend still ships.
        val treeIsValid = uiTreeData?.tree?.let { validateTree(it) } ?: true
        if (!treeIsValid) {
            println("ERROR: Tree validation failed! Circular reference detected.")
            return null
        }

        // Pick the tree to send and the index of the primary accessibility root.
        val currentUiTree = selectCurrentUiTree(
            merged = uiTreeData?.tree,
            composeRootNodes = composeRootNodes,
            accessibilityRoots = accessibilityRootsToSend,
            targetPackage = targetPackage,
        )
        val timestamp = Clock.System.now().toEpochMilliseconds()

        return ApiUiFrameData(
            timestamp = timestamp,
            deviceId = deviceId,
            screenshot = currentScreenshot,
            apiUiNode = currentUiTree.apiUiNode,
            statistics = uiTreeData?.statistics,
            accessibilityTreeRoots = accessibilityRootsToSend.takeIf { it.isNotEmpty() },
            primaryAccessibilityRootIndex = currentUiTree.primaryAccessibilityRootIndex,
            seq = FrameSequence.next(),
        )
    }

    /** UI state after an action: seq of the last sent frame, whether the tree changed, and whether the UI settled. */
    internal data class PostActionState(val frameSeq: Long, val treeChanged: Boolean, val settled: Boolean)

    /** Idle/stability signal: the platform waiter, or Compose tree fingerprint stability as fallback. */
    private val idleWaiter: UiIdleWaiter = platformUiIdleWaiter()
        ?: FingerprintStabilityIdleWaiter {
            /**
             * A failed Compose read yields a null fingerprint instead of an exception.
             */
            runCatching { contentFingerprint(getComposeTreeWithHierarchy(useUnmergedTree)) }.getOrNull()
        }

    /** Idle timeout (ms) used by [capturePostActionState]. */
    @Volatile
    internal var idleTimeoutMs: Long = 2000L

    /**
     * Waits for the UI to settle, captures a fresh frame and reports whether the UI changed. If the
     * frame differs from the last one sent, it is sent through [send] and [lastSentFrameSeq] is
     * advanced. Any failure degrades to null.
     */
    internal suspend fun capturePostActionState(send: suspend (String) -> Unit): PostActionState? =
        try {
            // settled is only reported: the frame is built and compared even when the wait ran out
            // of time.
            val settled = idleWaiter.awaitIdle(idleTimeoutMs)
            val frame = buildFrameData()
            if (frame == null) null
            else {
                val fp = frame.sendFingerprint()
                // Example: an action that left the UI unchanged gives the same fingerprint, so
                // nothing is sent and the result repeats lastSentFrameSeq with treeChanged false.
                if (fp == lastSentFingerprint) {
                    PostActionState(frameSeq = lastSentFrameSeq, treeChanged = false, settled = settled)
                } else {
                    val data = recorderWireJson.encodeToString(ApiUiFrameData.serializer(), frame)
                    // State is updated only after send returns; if send throws, the catch returns
                    // null and lastSentFingerprint keeps the older value.
                    send(data)
                    // Falls back to the previously sent seq when the frame carries none.
                    val sentSeq = frame.seq ?: lastSentFrameSeq
                    synchronized(stateLock) {
                        lastSentFingerprint = fp
                        lastScreenshot = frame.screenshot ?: ""
                        lastSentFrameSeq = sentSeq
                    }
                    PostActionState(frameSeq = sentSeq, treeChanged = true, settled = settled)
                }
            }
        } catch (e: Exception) {
            Log.w("RecorderWsClient", "Post-action capture failed: ${e.message}")
            null
        }

    /**
     * Called only from stop; sessions that end by themselves rely on resetConnectionState clearing
     * isStreaming instead.
     */
    private fun stopStreaming() {
        isStreaming = false
        streamingJob?.cancel()
        streamingJob = null
        println("Data streaming stopped")
    }

    /** Applies session config from the server if present; keeps the defaults on timeout or error. */
    private suspend fun WebSocketSession.receiveSessionConfigOrDefault() {
        // Waits at most 2 s for exactly one frame; the timeout exception is caught below and
        // leaves the current screenMirroringSource.
        val timeoutMillis = 2_000L
        val json = Json { ignoreUnknownKeys = true }
        try {
            withTimeout(timeoutMillis) {
                val frame = incoming.receive()
                // A non-text first frame ends the wait without applying anything.
                val text = (frame as? Frame.Text)?.readText() ?: return@withTimeout
                val parsed = json.parseToJsonElement(text).jsonObject
                if (parsed["type"]?.jsonPrimitive?.contentOrNull == "session_config") {
                    // Only a present string field replaces the value; a missing or JSON null field
                    // keeps the previous one.
                    parsed["screenMirroringSource"]?.jsonPrimitive?.contentOrNull?.let { screenMirroringSource = it }
                    Log.d("RecorderWsClient", "Session config applied: screenMirroringSource=$screenMirroringSource")
                }
                // Other message types received before the command loop starts are dropped.
            }
        } catch (e: Exception) {
            Log.d("RecorderWsClient", "Failed to receive session config, defaulting screenMirroringSource=$screenMirroringSource: ${e.message}")
        }
    }

    /**
     * Resend period: a stored problem is sent again every 10 s until clearProblem removes it.
     */
    private val problemSenderInterval = 10.seconds
    private var problemSenderJob: Job? = null
    @Volatile
    private var lastRecorderProblem: RecorderProblem? = null

    /**
     * Aggregates repeats: the first call stores message and details with count 1; later calls,
     * whatever their text, only bump occurrenceCount and lastDetectedAtMs. Example: three calls
     * give count 3 with the first call's message and firstDetectedAtMs.
     */
    internal fun recordProblem(message: String, details: String? = null) {
        val now = Clock.System.now().toEpochMilliseconds()
        synchronized(stateLock) {
            lastRecorderProblem = lastRecorderProblem?.copy(
                lastDetectedAtMs = now,
                occurrenceCount = lastRecorderProblem!!.occurrenceCount + 1
            ) ?: RecorderProblem(
                message = message,
                details = details,
                firstDetectedAtMs = now,
                lastDetectedAtMs = now,
                occurrenceCount = 1
            )
        }
        val suffix = if (details != null) " | $details" else ""
        Log.w("RecorderWsClient", "RECORDER_PROBLEM: $message$suffix")
    }

    /**
     * Logs only when a problem was actually stored, so repeated calls stay quiet.
     */
    internal fun clearProblem() {
        synchronized(stateLock) {
            if (lastRecorderProblem != null) {
                lastRecorderProblem = null
                Log.d("RecorderWsClient", "RECORDER_PROBLEM cleared (UiAutomator roots restored)")
            }
        }
    }

    /**
     * Read without stateLock; the field is volatile, so the sender sees the latest assigned
     * problem.
     */
    private fun getCurrentProblem(): RecorderProblem? = lastRecorderProblem

    private fun startProblemSenderJob() {
        problemSenderJob?.cancel()
        // Sleeps before each check, so the first report goes out no sooner than 10 s after start;
        // without a session or channel the cycle is skipped and the problem stays stored for the
        // next one.
        problemSenderJob = scope.launch {
            while (isRunning) {
                delay(problemSenderInterval)
                val problem = getCurrentProblem() ?: continue
                if (currentSession == null) continue

                val msg = RecorderProblemMessage(
                    deviceId = deviceId,
                    problem = problem
                )
                try {
                    // encodeDefaults makes fields left at their default values appear in the JSON
                    // too.
                    val json = Json { encodeDefaults = true }
                        .encodeToString(RecorderProblemMessage.serializer(), msg)
                    // Read once into a local so a session ending in between cannot swap the
                    // channel; sending into a channel closed meanwhile throws and is logged below.
                    val ch = wsOutboundChannel
                    if (ch != null) {
                        Log.d(GENATEST_WS, "WS_OUT: enqueue recorder_problem len=${json.length}")
                        ch.send(Frame.Text(json))
                        Log.d(GENATEST_WS, "WS_OUT: recorder_problem enqueued")
                    } else {
                        Log.w(GENATEST_WS, "WS_OUT: skip recorder_problem (no outbound channel)")
                    }
                    Log.d("RecorderWsClient", "Sent recorder_problem to server (first=${problem.firstDetectedAtMs}, count=${problem.occurrenceCount})")
                } catch (e: Exception) {
                    Log.w("RecorderWsClient", "Failed to send recorder_problem: ${e.message}")
                }
            }
        }
    }

    /**
     * isRunning goes false first, so loops that catch the cancellation see it and exit instead of
     * scheduling a reconnect.
     */
    override fun stop() {
        isRunning = false
        stopStreaming()
        problemSenderJob?.cancel()
        problemSenderJob = null
        commandQueue.stop()

        reconnectionJob?.cancel()
        reconnectionJob = null

        // Cancels every job launched in scope, including a streaming cycle still in progress.
        scope.cancel()

        client.close()
        // The cancelled loop clears the connection state later; clearing it here makes ping answer
        // false as soon as stop returns.
        resetConnectionState()

        println("WebSocket client stopped and closed")
    }

    /**
     * The requestId is read from the raw message first, so a failure while building or enqueueing
     * the command still gets a CommandResponse with success false and the exception message,
     * tagged with that id.
     */
    suspend fun handleWebSocketCommand(
        message: String,
        send: suspend (String) -> Unit
    ) {
        Log.d(GENATEST_WS, "WS_HANDLE: start")
        val requestId = RecorderWebSocketProtocol.extractRequestId(message)
        Log.d(GENATEST_WS, "WS_HANDLE: requestId=$requestId")
        try {
            val executeCommand = executeWebSocketCommand(
                commandData = message,
                requestId = requestId,
                send = send
            )
            // Errors during execution go to webSocketCommandCompletion(send); the catch below
            // handles exceptions thrown while building or enqueueing.
            val wsCommand = QueuedCommand.WebSocketCommand(
                executeCommand = executeCommand,
                onError = webSocketCommandCompletion(send),
                requestId = requestId
            )
            Log.d(GENATEST_WS, "WS_HANDLE: executeCommand built, enqueue")
            commandQueue.enqueue(wsCommand)
            Log.d(GENATEST_WS, "WS_HANDLE: enqueue returned")
        } catch (e: Exception) {
            Log.e(GENATEST_WS, "WS_HANDLE: error before/during enqueue", e)
            val errorResponse = tagResponse(requestId, CommandResponse(success = false, error = e.message))
            val encodedResponse = RecorderWebSocketProtocol.encodeResponse(errorResponse)
            send(encodedResponse)
        }
    }

    /**
     * Delegates to operationExecutor, which was given the useUnmergedTree lambda at construction.
     */
    suspend fun performAction(
        locator: Locator,
        action: CommandData.Action
    ): CommandResponse? {
        return operationExecutor.performAction(locator, action)
    }

    suspend fun performAssertion(
        locator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse? {
        return operationExecutor.performAssertion(locator, assertion)
    }

    /** True while a session is connected and the client is running. */
    override fun isConnected(): Boolean = connected && isRunning

    /**
     * Sends a ping message to the WebSocket server to test the connection.
     * This method should be called while active connection is available.
     *
     * @return true if ping was successfully sent, false otherwise
     */
    override suspend fun ping(): Boolean {
        val session = currentSession
        // Checks the session snapshot taken above and the connected flag; resetConnectionState
        // clears both together.
        if (session == null || !connected) {
            println("No active connection to ping")
            return false
        }

        return try {
            // Payload is the text test-ping- followed by the current epoch milliseconds, as UTF-8
            // bytes.
            val pingData = "test-ping-${Clock.System.now().toEpochMilliseconds()}".encodeToByteArray()
            val ch = wsOutboundChannel
            if (ch != null) {
                Log.d(GENATEST_WS, "WS_OUT: enqueue ping")
                // Success here means the ping frame entered the outbound channel, not that a pong
                // came back.
                ch.send(Frame.Ping(pingData))
            } else {
                Log.w(GENATEST_WS, "WS_OUT: skip ping (no channel)")
            }

            println("Ping sent successfully with data: ${pingData.decodeToString()}")
            true
        } catch (e: Exception) {
            // Rethrows when this coroutine was cancelled, so cancellation is not turned into a
            // false result.
            currentCoroutineContext().ensureActive()
            println("Failed to send ping: ${e.message}")
            false
        }
    }

    /**
     * A null requestId leaves the response untagged; otherwise the copy carries the id.
     */
    private fun tagResponse(requestId: String?, response: CommandResponse): CommandResponse {
        return if (requestId != null) response.copy(requestId = requestId) else response
    }

    private companion object {
        const val GENATEST_WS = "TellavoWS"
        const val RECORDER_CLIENT_TAG = "RecorderWsClient"

        /**
         * Same path for both wss and ws.
         */
        const val RECORDER_WEB_SOCKET_PATH = "/compose-tree"
        /**
         * Added to port for wss, e.g. port 9095 gives securePort 9096.
         */
        const val RECORDER_WSS_PORT_OFFSET = 1
        const val LOCALHOST_HOST = "localhost"
        const val ANDROID_STUDIO_EMULATOR_HOST = "10.0.2.2"
        const val GENYMOTION_EMULATOR_HOST = "10.0.3.2"
        /**
         * Preferences file holding one pinned fingerprint per recorder host.
         */
        const val TLS_PIN_PREFERENCES = "tellavo_recorder_tls"
    }
}
