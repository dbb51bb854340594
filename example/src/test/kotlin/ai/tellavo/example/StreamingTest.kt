/*
 * Checks what the client streams. Frames combine View, Compose and accessibility trees with a
 * screenshot, and they are sent on change and again after a reconnect. A problem report is sent
 * while accessibility roots are missing. It also checks the tree builder, screenshot capture,
 * connection checks and the blocking runner. Frames are read through the session, which skips
 * messages that are not accepted.
 */
package ai.tellavo.example

import ai.tellavo.recorderclient.AndroidWindowTreeBuilder
import ai.tellavo.recorderclient.runRecorderClientBlocking
import ai.tellavo.recorderclient.testConnection
import ai.tellavo.recorderclient.ui.getScreenBase64
import ai.tellavo.recordercore.models.entity.UiNodeType
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.int
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class StreamingTest : HostedTest() {
    @Test
    fun firstFrameHoldsTheViewComposeAndAccessibilityTrees() {
        RobolectricHost.launch(::exampleScreen)
        session.startClient()

        val frame = session.nextFrame()
        val nodes = frame.apiUiNode!!.flatten()
        assertTrue(nodes.any { it.className == "android.widget.Button" && it.text == listOf("Press me") })
        val label = nodes.single { it.text == listOf("Hello from Views") }
        assertEquals("text1", label.resourceId)
        assertNotNull(label.resourceIdPackage)
        val container = nodes.single { it.className == "androidx.compose.ui.platform.ComposeView" && it.type == UiNodeType.View }
        // The ComposeView appears as a View node whose single child roots a subtree of Compose
        // nodes only.
        val compose = container.children.single().flatten()
        assertTrue(compose.all { it.type == UiNodeType.Compose })
        assertTrue(compose.any { it.testTag == "counter" && it.text == listOf("Clicked 0") && it.isClickable })
        assertTrue(frame.accessibilityTreeRoots!!.isNotEmpty())
        assertEquals(0, frame.primaryAccessibilityRootIndex)
        assertTrue(frame.screenshot!!.isNotEmpty())

        // With mirroring set to "none", the frame sent after the reconnect has no screenshot and a
        // higher seq.
        session.server.screenMirroringSource = "none"
        runBlocking { session.server.disconnect() }
        val afterReconnect = session.nextFrame()
        assertNull(afterReconnect.screenshot)
        assertTrue(afterReconnect.seq!! > frame.seq!!)
    }

    @Test
    fun framesFollowChangesOnlyAndAreForcedAfterAReconnect() {
        val activity = RobolectricHost.launch(::exampleScreen)
        session.startClient()
        val first = session.nextFrame()

        // While the screen is unchanged, no message carrying deviceId arrives within 3 s; a text
        // change then brings a frame that shows it.
        assertNull(session.nextOrNull(seconds = 3) { it.containsKey("deviceId") })
        onMain { activity.findViewById<TextView>(android.R.id.text1)!!.text = "Changed" }
        val changed = session.nextFrame { frame -> frame.apiUiNode!!.flatten().any { it.text == listOf("Changed") } }

        runBlocking { session.server.disconnect() }
        val forced = session.nextFrame()
        // The frame sent after the reconnect repeats the unchanged tree under a new seq, so seqs
        // rise from first to changed to forced.
        assertEquals(changed.apiUiNode, forced.apiUiNode)
        assertTrue(forced.seq!! > changed.seq!! && changed.seq!! > first.seq!!)
    }

    @Test
    fun aCaptureLeftFromTheEndedConnectionLeavesTheNewOneStreaming() {
        val activity = RobolectricHost.launch(::exampleScreen)
        session.startClient()
        session.nextFrame()
        // The held main thread keeps a capture under way past the drop and the reconnect.
        Handler(Looper.getMainLooper()).post { Thread.sleep(5000) }
        // The wait lets the posted 5 s hold take the main thread before the connection is dropped.
        Thread.sleep(500)
        runBlocking { session.server.disconnect() }
        session.nextFrame()

        onMain { activity.findViewById<TextView>(android.R.id.text1)!!.text = "Changed" }
        // Ten seconds covers what remains of the 5 s hold plus the capture of the change.
        session.nextFrame(seconds = 10) { frame -> frame.apiUiNode!!.flatten().any { it.text == listOf("Changed") } }
    }

    @Test
    @Config(shadows = [ShadowUiAutomationLosingRoots::class])
    fun missingAccessibilityRootsAreReportedUntilTheyReturn() {
        ShadowUiAutomationLosingRoots.rootsShown = false
        RobolectricHost.launch(::exampleScreen)
        // The start time is taken before the client starts, so the first detection time can be
        // checked against it.
        val startedAt = System.currentTimeMillis()
        session.startClient()
        assertNull(session.nextFrame().accessibilityTreeRoots)

        val report = session.next(seconds = 20) { it["type"]?.jsonPrimitive?.content == "recorder_problem" }
        assertEquals("test-device-001", report["deviceId"]!!.jsonPrimitive.content)
        val problem = report["problem"]!!.jsonObject
        val first = problem["firstDetectedAtMs"]!!.jsonPrimitive.long
        // Detection times are ordered: start <= first <= last, with at least one occurrence
        // counted.
        assertTrue(first >= startedAt && problem["lastDetectedAtMs"]!!.jsonPrimitive.long >= first)
        assertTrue(problem["occurrenceCount"]!!.jsonPrimitive.int >= 1)

        ShadowUiAutomationLosingRoots.rootsShown = true
        // Once roots return, frames carry them again and no problem message arrives within 12 s.
        assertTrue(session.nextFrame().accessibilityTreeRoots!!.isNotEmpty())
        assertNull(session.nextOrNull(seconds = 12) { it.containsKey("problem") })
    }

    @Test
    fun viewsScrolledOutOfSightHaveNoBounds() {
        val activity = RobolectricHost.launch { context ->
            ScrollView(context).apply {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = "Top" })
                    // A spacer 2000 pixels high pushes "Below" past the ScrollView's visible area,
                    // so its node has no bounds while "Top" keeps its bounds.
                    addView(View(context), LinearLayout.LayoutParams(1, 2000))
                    addView(TextView(context).apply { text = "Below" })
                })
            }
        }
        val nodes = onMain { AndroidWindowTreeBuilder().buildTree(activity.window.decorView, activity.packageName) }.flatten()
        assertNotNull(nodes.single { it.text == listOf("Top") }.bounds)
        assertNull(nodes.single { it.text == listOf("Below") }.bounds)
    }

    @Test
    fun screenIsCapturedAsBase64Png() {
        RobolectricHost.launch(::exampleScreen)
        val png = Base64.decode(getScreenBase64(), Base64.DEFAULT)
        // These are the first four bytes of the PNG signature; masking with 0xff turns signed
        // bytes into 0..255, so 0x89 compares equal.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xff })
    }

    @Test
    fun connectionChecksAnswerAgainstTheServer() {
        RobolectricHost.launch(::exampleScreen)
        // One client at a time: Robolectric fails a runOnMainSync while another one is under way.
        assertTrue(runBlocking { testConnection(port = session.port) })
        val client = session.startClient()
        session.nextFrame()

        assertTrue(client.isConnected())
        assertTrue(runBlocking { client.ping() })

        client.stop()
        // After stop, both isConnected and ping report false.
        assertFalse(client.isConnected())
        assertFalse(runBlocking { client.ping() })
        // No server was started on a port two above the session's, so the check is expected to
        // fail there.
        assertFalse(runBlocking { testConnection(port = session.port + 2) })
    }

    @Test
    fun blockingRunnerStreamsForItsDuration() {
        RobolectricHost.launch(::exampleScreen)
        val started = System.nanoTime()
        runRecorderClientBlocking(port = session.port, durationSeconds = 3)
        // The blocking runner returns only after its duration, so at least 3 × 10^9 ns have
        // passed. The frame it sent is already queued, so a 1 s wait is enough.
        assertTrue(System.nanoTime() - started >= 3_000_000_000L)
        session.nextFrame(seconds = 1)
    }
}
