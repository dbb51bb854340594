/*
 * Runs the example app as a single JUnit test under Robolectric. A command-line main turns its
 * options into system properties and runs that test through JUnitCore. The test fakes a device
 * build and instrumentation arguments, starts the ticking clock and shows the screen. It then
 * starts the recorder client, keeps it running for the configured time, and stops the client
 * before the clock.
 */
package ai.tellavo.example

import ai.tellavo.recorderclient.runRecorderClient
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The example app under Robolectric: shows [exampleScreen], starts the recorder client on
 * `example.port` and keeps the app running for `example.seconds`, then stops the client.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecorderExample {
    @Test
    fun run() {
        RobolectricHost.useDeviceBuild()
        RobolectricHost.setInstrumentationArguments(
            mapOf(
                "tellavo.recorder.enabled" to "true",
                "tellavo.recorder.allowLegacyWs" to System.getProperty("example.allowLegacyWs", "false"),
                "tellavo.recorder.resetTlsPin" to System.getProperty("example.resetTlsPin", "false"),
            )
        )
        val clock = RobolectricHost.startClock()
        // The screen is launched before the client starts, because launching uses runOnMainSync,
        // which fails while the client's own main-thread call is under way.
        RobolectricHost.launch(::exampleScreen)
        val client = runRecorderClient(port = Integer.getInteger("example.port", 9095))
        // The test thread only waits while the client and clock threads do the work; for example,
        // --seconds 5 gives 5 × 1000 = 5000 ms.
        Thread.sleep(Integer.getInteger("example.seconds", 60) * 1000L)
        client.stop()
        clock.interrupt()
    }
}

/** Options: --port N (9095), --seconds N (60), --allow-legacy-ws, --reset-tls-pin. */
fun main(args: Array<String>) {
    var i = 0
    while (i < args.size) {
        // `++i` moves to the option's value, so --port and --seconds must each be followed by
        // their value.
        when (args[i]) {
            "--port" -> System.setProperty("example.port", args[++i])
            "--seconds" -> System.setProperty("example.seconds", args[++i])
            "--allow-legacy-ws" -> System.setProperty("example.allowLegacyWs", "true")
            "--reset-tls-pin" -> System.setProperty("example.resetTlsPin", "true")
            else -> error("Unknown option ${args[i]}; options: --port N --seconds N --allow-legacy-ws --reset-tls-pin")
        }
        i++
    }
    val result = JUnitCore.runClasses(RecorderExample::class.java)
    result.failures.forEach { println(it.trace) }
    // Each failure's trace is printed first, and the process then exits with 0 only when the test
    // passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
