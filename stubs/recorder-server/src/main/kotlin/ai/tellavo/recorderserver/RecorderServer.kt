// Stand-in for the recorder server, the desktop program on the developer's machine that the client
// connects to; it can't be had here. It takes the client's messages, prints a line for each, sends
// the session config and the commands of a file, and nothing more.
package ai.tellavo.recorderserver

import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.serialization.recorderWireJson
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val PATH = "/compose-tree"
private const val KEY_ALIAS = "recorder"
private const val KEY_PASSWORD = "recorder"

/**
 * Serves `ws://127.0.0.1:[port]/compose-tree` and, with a [keyStore], `wss://localhost:[port]+1/compose-tree`
 * with its certificate. Each connection first gets a `session_config` message; every text
 * message that comes in is printed through [log] and queued in [received].
 */
class RecorderServer(
    private val port: Int,
    private val keyStore: KeyStore?,
    @Volatile var screenMirroringSource: String = "screenshot",
    private val log: (String) -> Unit = ::println,
) {
    val received = Channel<String>(Channel.UNLIMITED)

    /** Gets one element each time a client's connection ends. */
    val disconnects = Channel<Unit>(Channel.UNLIMITED)

    private val sessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()

    private val server: EmbeddedServer<*, *> = embeddedServer(Netty, configure = {
        connector {
            host = "127.0.0.1"
            port = this@RecorderServer.port
        }
        if (keyStore != null) {
            sslConnector(keyStore, KEY_ALIAS, { KEY_PASSWORD.toCharArray() }, { KEY_PASSWORD.toCharArray() }) {
                host = "localhost"
                port = this@RecorderServer.port + 1
            }
        }
    }) {
        install(WebSockets)
        routing {
            webSocket(PATH) {
                sessions += this
                log("connected via ${call.request.local.scheme}")
                val config = buildJsonObject {
                    put("type", "session_config")
                    put("screenMirroringSource", screenMirroringSource)
                }
                send(Frame.Text(config.toString()))
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val text = frame.readText()
                        log(describe(text))
                        received.send(text)
                    }
                } finally {
                    sessions -= this
                    log("disconnected")
                    disconnects.send(Unit)
                }
            }
        }
    }

    fun start(): RecorderServer = apply { server.start(wait = false) }

    fun stop() = server.stop(100, 1000)

    /** Sends [text] to every connected client. */
    suspend fun send(text: String) = sessions.forEach { it.send(Frame.Text(text)) }

    /** Ends every connection. */
    suspend fun disconnect() = sessions.forEach { it.close() }

    companion object {
        /** A new self-signed certificate for localhost. */
        fun newKeyStore(): KeyStore = buildKeyStore {
            certificate(KEY_ALIAS) {
                password = KEY_PASSWORD
                domains = listOf("localhost", "127.0.0.1")
            }
        }

        /** The keystore of [file], made and saved first when it is missing or [renew] asks for a new certificate. */
        fun keyStoreFile(file: File, renew: Boolean): KeyStore {
            if (renew || !file.exists()) newKeyStore().saveToFile(file, KEY_PASSWORD)
            return KeyStore.getInstance("JKS").apply { file.inputStream().use { load(it, KEY_PASSWORD.toCharArray()) } }
        }

        fun isFrame(message: JsonObject) = "deviceId" in message && "timestamp" in message

        fun isAnswer(message: JsonObject) = "success" in message

        /** One line for a message of the client: a frame, an answer, a recorder problem or anything else. */
        fun describe(text: String): String {
            val message = runCatching { recorderWireJson.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return "message: ${text.take(200)}"
            fun field(name: String) = message[name]
                ?.let { runCatching { it.jsonPrimitive.content }.getOrNull() ?: it.toString() }
                ?.lineSequence()?.first()?.take(200)
            return when {
                field("type") == "recorder_problem" -> "recorder_problem device=${field("deviceId")} problem=${message["problem"]}"
                isAnswer(message) -> "answer requestId=${field("requestId")} success=${field("success")} " +
                    "result=${field("result")} error=${field("error")} frameSeq=${field("frameSeq")} treeChanged=${field("treeChanged")}"
                isFrame(message) -> {
                    val frame = recorderWireJson.decodeFromJsonElement(ApiUiFrameData.serializer(), message)
                    val nodes = listOfNotNull(frame.apiUiNode).flatMap { it.flatten() }
                    "frame seq=${frame.seq} nodes=${nodes.size} texts=${nodes.flatMap { it.text.orEmpty() }} " +
                        "testTags=${nodes.mapNotNull { it.testTag }} accessibilityRoots=${frame.accessibilityTreeRoots?.size ?: 0} " +
                        "screenshot=${frame.screenshot?.length ?: 0}"
                }
                else -> "message: ${text.take(200)}"
            }
        }

        private fun ApiUiNode.flatten(): List<ApiUiNode> = listOf(this) + children.flatMap { it.flatten() }
    }
}

private const val USAGE = """Options: --port N (9095; wss on N+1)  --source S (screenshot)  --keystore FILE (keep the certificate)
  --new-cert (make a new one)  --ws-only (no wss)  --commands FILE (JSON lines)  --answer-timeout SECONDS (30)  --seconds N (60)"""

/** Runs the stand-in server: sends the commands of `--commands` one by one, then waits until `--seconds` pass or the client leaves. */
fun main(args: Array<String>) {
    val options = mutableMapOf<String, String>()
    var i = 0
    while (i < args.size) {
        val name = args[i].removePrefix("--")
        if (name == "new-cert" || name == "ws-only") options[name] = "true" else options[name] = args.getOrNull(++i) ?: run { println(USAGE); exitProcess(2) }
        i++
    }
    val port = options["port"]?.toInt() ?: 9095
    val keyStore = when {
        options["ws-only"] == "true" -> null
        else -> options["keystore"]?.let { RecorderServer.keyStoreFile(File(it), options["new-cert"] == "true") }
            ?: RecorderServer.newKeyStore()
    }
    val server = RecorderServer(port, keyStore, options["source"] ?: "screenshot").start()
    println("recorder server stand-in on ws://127.0.0.1:$port$PATH" + if (keyStore != null) " and wss://localhost:${port + 1}$PATH" else "")
    val commands = options["commands"]?.let { File(it).readLines().filter { line -> line.isNotBlank() } }.orEmpty()
    val answerTimeout = (options["answer-timeout"]?.toLong() ?: 30L).seconds
    runBlocking {
        withTimeoutOrNull((options["seconds"]?.toLong() ?: 60L).seconds) {
            if (commands.isNotEmpty()) {
                while (!RecorderServer.isFrame(recorderWireJson.parseToJsonElement(server.received.receive()).jsonObject)) continue
                for (command in commands) {
                    println("command $command")
                    server.send(command)
                    val answered = withTimeoutOrNull(answerTimeout) {
                        while (!RecorderServer.isAnswer(recorderWireJson.parseToJsonElement(server.received.receive()).jsonObject)) continue
                    }
                    if (answered == null) println("no answer within $answerTimeout")
                }
            }
            server.disconnects.receive()
        }
    }
    // Exits without stopping the engine: Netty's shutdown would log the closed session's late callbacks.
    exitProcess(0)
}
