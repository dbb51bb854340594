package ai.tellavo.example

import ai.tellavo.recorderclient.JvmOperationExecutor
import ai.tellavo.recorderclient.provideOperationExecutor
import ai.tellavo.recordercore.models.CommandData.Action
import ai.tellavo.recordercore.models.CommandData.Assertion
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import ai.tellavo.recordercore.models.locator.WebLocator
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import ai.tellavo.recorderserver.RecorderServer
import ai.tellavo.recordercore.serialization.recorderWireJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A Compose screen: a clickable row holding its label, a counter, a text field and a column of rows. */
private fun composeScreen(activity: ComponentActivity): View = ComposeView(activity).apply {
    setContent {
        Column {
            var count by remember { mutableIntStateOf(0) }
            // The label text sits inside the clickable row. The label is its own node only in the
            // unmerged semantics tree, which is what the executor test below relies on.
            Row(Modifier.testTag("add").clickable { count++ }) { BasicText("Add one") }
            BasicText("Count $count", Modifier.testTag("count"))
            var text by remember { mutableStateOf("") }
            BasicTextField(text, { text = it }, Modifier.testTag("field"))
            Column(Modifier.testTag("rows")) {
                for (row in 1..3) {
                    // Each pass of the loop calls remember at its own position, so each of the
                    // three rows keeps its own flag; clicking row 2 changes only "Row 2".
                    var picked by remember { mutableStateOf(false) }
                    BasicText(if (picked) "Row $row picked" else "Row $row", Modifier.testTag("row$row").clickable { picked = true })
                }
            }
        }
    }
}

private val CLICK = Action(CommandType.CLICK)
private val IS_DISPLAYED = Assertion(CommandType.IS_DISPLAYED)
/**
 * Builds a HAS_TEXT assertion that expects exactly the given text.
 */
private fun hasText(text: String) = Assertion(CommandType.HAS_TEXT, text)

class CommandsTest : HostedTest() {
    @Test
    fun viewCommandsRunThroughEspresso() {
        val activity = RobolectricHost.launch(::exampleScreen)
        session.startClient()
        // The button's bounds are taken from the first frame, before any click, and are reused
        // below for the bounds locator.
        val pressMe = session.nextFrame().apiUiNode!!.flatten().single { it.text == listOf("Press me") }.bounds!!
        val label = ViewLocator.ResourceIdLocator(android.R.id.text1)
        val edit = ViewLocator.ResourceIdLocator(android.R.id.edit)
        val list = ViewLocator.ResourceIdLocator(android.R.id.list)

        assertTrue(session.command(CommandRequest(ViewLocator.TextLocator("Press me"), CLICK)).success)
        // The view is read through onMain, a plain post, because runOnMainSync would fail beside
        // the client's call.
        assertEquals("Pressed 1", onMain { activity.findViewById<TextView>(android.R.id.text1)!!.text.toString() })
        assertTrue(session.command(CommandRequest(label, hasText("Pressed 1"))).success)
        // The old text no longer matches, and the mismatch comes back as an answer with success
        // false, not as an error.
        assertFalse(session.command(CommandRequest(label, hasText("Hello from Views"))).success)
        assertTrue(session.command(CommandRequest(edit, Action(CommandType.INPUT_TEXT, "abc"))).success)
        // REPLACE_TEXT overwrites the "abc" typed above, so the field holds "xyz" and not
        // "abcxyz".
        assertTrue(session.command(CommandRequest(edit, Action(CommandType.REPLACE_TEXT, "xyz"))).success)
        assertTrue(session.command(CommandRequest(edit, hasText("xyz"))).success)
        assertTrue(session.command(CommandRequest(label, IS_DISPLAYED)).success)
        assertFalse(session.command(CommandRequest(ViewLocator.TextLocator("Nowhere"), IS_DISPLAYED)).success)
        assertTrue(session.command(CommandRequest(ViewLocator.TextLocator("Press me"), Assertion(CommandType.IS_ENABLED))).success)
        // The field is disabled from the test, so IS_ENABLED fails on it while the same check
        // passed on the button.
        onMain { activity.findViewById<View>(android.R.id.edit)!!.isEnabled = false }
        assertFalse(session.command(CommandRequest(edit, Assertion(CommandType.IS_ENABLED))).success)

        // Three buttons read "Open"; the sibling context picks the one beside "Item 2", and that
        // button then reads "Opened 2".
        val openOfItem2 = ViewLocator.SiblingContextLocator(ViewLocator.TextLocator("Item 2"), ViewLocator.TextLocator("Open"))
        assertTrue(session.command(CommandRequest(openOfItem2, CLICK)).success)
        assertTrue(session.command(CommandRequest(ViewLocator.TextLocator("Opened 2"), IS_DISPLAYED)).success)
        // Context locators nest: this descendant locator for "Item 1" takes the list's
        // parent-context locator as its context, and the test expects it to resolve to a displayed
        // view.
        val rowOfItem1 = ViewLocator.DescendantContextLocator(ViewLocator.TextLocator("Item 1"), ViewLocator.ParentContextLocator(list))
        assertTrue(session.command(CommandRequest(rowOfItem1, IS_DISPLAYED)).success)
        val bounds = ViewLocator.BoundsLocator(pressMe.left.toDouble(), pressMe.top.toDouble(), pressMe.right.toDouble(), pressMe.bottom.toDouble())
        // Clicking inside the first frame's bounds of "Press me" is the second press, so the label
        // then reads "Pressed 2".
        assertTrue(session.command(CommandRequest(bounds, CLICK)).success)
        assertTrue(session.command(CommandRequest(label, hasText("Pressed 2"))).success)

        val item3 = ViewLocator.DescendantContextLocator(ViewLocator.TextLocator("Item 3"))
        assertTrue(session.command(ListItemCommandRequest(list, item3, IS_DISPLAYED)).success)
        // A list-item-child request finds item 3 within the list and then the child within that
        // item. After the click, the same lookup finds "Opened 3".
        assertTrue(session.command(ListItemChildCommandRequest(list, item3, ViewLocator.TextLocator("Open"), CLICK)).success)
        assertTrue(session.command(ListItemChildCommandRequest(list, item3, ViewLocator.TextLocator("Opened 3"), IS_DISPLAYED)).success)
    }

    /**
     * Without roots: Robolectric has no merged library resources, and the text field's
     * accessibility node needs Compose's strings.
     */
    @Test
    @Config(shadows = [ShadowUiAutomationLosingRoots::class])
    fun composeCommandsRunOnSemanticsNodes() {
        // The flag lives in a companion object and outlives a single test, so it is set here
        // before anything is launched.
        ShadowUiAutomationLosingRoots.rootsShown = false
        RobolectricHost.launch(::composeScreen)
        // The row's label is its own node only in the unmerged tree, where it has no click action.
        val byLabel = ComposeLocator.Text("Add one")
        // Both calls click the label. The one whose lambda returns true fails, and the one
        // returning false succeeds. Only the successful click counts, so the counter reads "Count
        // 1" next.
        assertFalse(provideOperationExecutor { true }.performAction(byLabel, CLICK).success)
        assertTrue(provideOperationExecutor { false }.performAction(byLabel, CLICK).success)
        assertTrue(provideOperationExecutor { false }.performAssertion(ComposeLocator.TestTag("count"), hasText("Count 1")).success)

        // The client starts only after these direct executor calls. The click sent through it next
        // raises the count from 1 to 2.
        session.startClient()
        session.nextFrame()
        assertTrue(session.command(CommandRequest(ComposeLocator.TestTag("add"), CLICK)).success)
        assertTrue(session.command(CommandRequest(ComposeLocator.Text("Count 2"), IS_DISPLAYED)).success)
        // TEXT_CONTAINS passes on the substring "2" of "Count 2", while HAS_TEXT with "Count 0"
        // fails.
        assertTrue(session.command(CommandRequest(ComposeLocator.TestTag("count"), Assertion(CommandType.TEXT_CONTAINS, "2"))).success)
        assertFalse(session.command(CommandRequest(ComposeLocator.TestTag("count"), hasText("Count 0"))).success)
        assertTrue(session.command(CommandRequest(ComposeLocator.TestTag("field"), Action(CommandType.INPUT_TEXT, "typed"))).success)
        assertTrue(session.command(CommandRequest(ComposeLocator.TestTag("field"), hasText("typed"))).success)
        val rows = ComposeLocator.TestTag("rows")
        // Item lookups stay inside the "rows" column. Row 2's click sets its own flag, and the
        // "count" tag lies outside the column, so that lookup fails.
        assertTrue(session.command(ListItemCommandRequest(rows, ComposeLocator.Text("Row 2"), CLICK)).success)
        assertTrue(session.command(ListItemCommandRequest(rows, ComposeLocator.TestTag("row2"), hasText("Row 2 picked"))).success)
        assertFalse(session.command(ListItemCommandRequest(rows, ComposeLocator.TestTag("count"), IS_DISPLAYED)).success)
    }

    @Test
    fun uiAutomatorCommandIsAnswered() {
        RobolectricHost.launch(::exampleScreen)
        session.startClient()
        session.nextFrame()

        // The third argument is the request id, which the answer echoes back; the failure's result
        // names the text that was searched for.
        val answer = session.command(CommandRequest(UiAutomatorLocator.Text("No such text"), CLICK, "u1"))
        assertFalse(answer.success)
        assertTrue(answer.result!!.contains("No such text"))
        assertEquals("u1", answer["requestId"]!!.jsonPrimitive.content)
    }

    @Test
    fun mistakesAreAnsweredAndTheQueueGoesOn() {
        RobolectricHost.launch(::exampleScreen)
        session.startClient()
        session.nextFrame()

        // The outer object is never closed, so the text cannot be parsed; the answer then carries
        // no requestId because none could be read.
        val malformed = session.command("""{"requestId":"m1","locator":{"kind":"view.text","value":"Press me"}""")
        assertFalse(malformed.success)
        assertNull(malformed["requestId"])
        // This command parses but has an unknown type, so its answer still carries the id "m2".
        val unknownType = session.command("""{"requestId":"m2","locator":{"kind":"view.text","value":"Press me"},"data":{"kind":"action","type":"FLY"}}""")
        assertEquals(false to "m2", unknownType.success to unknownType["requestId"]!!.jsonPrimitive.content)
        // IS_CHECKED is sent as an action rather than an assertion, and it is refused with a
        // message naming the type.
        val wrongKind = session.command(CommandRequest(ViewLocator.TextLocator("Press me"), Action(CommandType.IS_CHECKED)))
        assertEquals("Unknown view action type: IS_CHECKED", wrongKind.result)
        val noText = session.command(CommandRequest(ViewLocator.ResourceIdLocator(android.R.id.edit), Action(CommandType.INPUT_TEXT)))
        assertEquals("Text is required for INPUT_TEXT action", noText.result)
        assertEquals("Web node is not supported.", session.command(CommandRequest(WebLocator("#id"), CLICK)).result)
        // A View list locator paired with a Compose item locator is refused, and the answer still
        // carries its id.
        val mixed = session.command(ListItemCommandRequest(ViewLocator.ResourceIdLocator(android.R.id.list), ComposeLocator.Text("Row 1"), CLICK, "m6"))
        assertEquals(false to "m6", mixed.success to mixed["requestId"]!!.jsonPrimitive.content)
        assertTrue(mixed.result!!.startsWith("Mixed"))

        // After all these refusals, a valid command on the same connection is still answered.
        assertTrue(session.command(CommandRequest(ViewLocator.TextLocator("Press me"), IS_DISPLAYED)).success)
    }

    @Test
    fun mutatingCommandSendsItsFrameBeforeTheAnswerThatNamesIt() {
        RobolectricHost.launch(::exampleScreen)
        session.startClient()
        session.nextFrame()

        // The command is sent raw rather than through command(), so the frame showing the change
        // can be read before the answer.
        runBlocking { session.server.send(recorderWireJson.encodeToString(CommandRequest(ViewLocator.TextLocator("Press me"), CLICK))) }
        val frame = session.nextFrame()
        assertTrue(frame.apiUiNode!!.flatten().any { it.text == listOf("Pressed 1") })
        val answer = session.next(accept = RecorderServer::isAnswer)
        // The answer's frameSeq names the frame that first showed the change, and treeChanged is
        // "true".
        assertEquals(frame.seq, answer["frameSeq"]!!.jsonPrimitive.long)
        assertEquals("true", answer["treeChanged"]!!.jsonPrimitive.content)

        // Clicking the label changes nothing, so the answer names the same frame and treeChanged
        // is "false".
        val unchanged = session.command(CommandRequest(ViewLocator.ResourceIdLocator(android.R.id.text1), CLICK))
        assertEquals(frame.seq, unchanged["frameSeq"]!!.jsonPrimitive.long)
        assertEquals("false", unchanged["treeChanged"]!!.jsonPrimitive.content)
    }

    @Test
    fun jvmExecutorRunsComposeCommandsOnly() {
        RobolectricHost.launch(::composeScreen)
        // The JVM executor handles Compose locators without any client; a View locator gets a
        // fixed "not supported" result.
        val executor = JvmOperationExecutor()
        assertTrue(executor.performAction(ComposeLocator.TestTag("add"), CLICK).success)
        assertTrue(executor.performAssertion(ComposeLocator.TestTag("count"), hasText("Count 1")).success)
        assertEquals("View actions are not supported on this platform", executor.performAction(ViewLocator.TextLocator("x"), CLICK).result)
    }
}
