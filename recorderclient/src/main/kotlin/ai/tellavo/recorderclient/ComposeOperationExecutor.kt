/*
 * Each public method wraps its work in respond, which runs it on the main thread and turns any
 * thrown exception into a failed response. Locators are resolved by findOrNull, and the list
 * variants nest the searches so that each locator is searched only inside the node found before
 * it. act then calls the node's semantics action, or check evaluates a property. A missing target
 * node fails the command, except in the negative checks that treat absence as a pass.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.tree.composeRootViews
import ai.tellavo.recorderclient.tree.onMainThread
import ai.tellavo.recorderclient.tree.semanticsRoot
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ComposeLocator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString

/**
 * Runs recorder commands on Compose nodes: finds them in the live semantics trees of the app's
 * windows and runs their semantics actions, or checks their semantics properties, on the main
 * thread. Every outcome, failures included, comes back as a CommandResponse.
 */
class ComposeOperationExecutor(
    private val useUnmergedTree: (() -> Boolean)? = null
) {
    /**
     * When nothing matches, find throws, and respond turns that into a failed response carrying
     * the NoSuchElementException message.
     */
    fun performAction(locator: ComposeLocator, action: CommandData.Action): CommandResponse =
        respond { act(find(locator), action) }

    /**
     * Uses findOrNull so that a missing node still reaches check, where DOES_NOT_EXIST and
     * IS_NOT_DISPLAYED can pass.
     */
    fun performAssertion(locator: ComposeLocator, assertion: CommandData.Assertion): CommandResponse =
        respond { check(findOrNull(locator), assertion, locator) }

    /**
     * The item is searched only below the list node, so a matching node elsewhere on screen is
     * never picked.
     */
    fun performListItemAction(listLocator: ComposeLocator, itemLocator: ComposeLocator, action: CommandData.Action): CommandResponse =
        respond { act(find(itemLocator, within = find(listLocator)), action) }

    fun performListItemAssertion(
        listLocator: ComposeLocator,
        itemLocator: ComposeLocator,
        assertion: CommandData.Assertion
    ): CommandResponse = respond {
        check(findOrNull(itemLocator, within = find(listLocator)), assertion, itemLocator)
    }

    fun performListItemChildAction(
        listLocator: ComposeLocator,
        itemLocator: ComposeLocator,
        itemChildLocator: ComposeLocator,
        action: CommandData.Action
    ): CommandResponse = respond {
        act(find(itemChildLocator, within = find(itemLocator, within = find(listLocator))), action)
    }

    fun performListItemChildAssertion(
        listLocator: ComposeLocator,
        itemLocator: ComposeLocator,
        itemChildLocator: ComposeLocator,
        assertion: CommandData.Assertion
    ): CommandResponse = respond {
        // The list and the item must exist because find throws for them; only the child may be
        // absent, so DOES_NOT_EXIST passes only for a missing child inside an existing item.
        val item = find(itemLocator, within = find(listLocator))
        check(findOrNull(itemChildLocator, within = item), assertion, itemChildLocator)
    }

    /** Runs [operation] on the main thread; a thrown failure becomes a failed response with its message. */
    private fun respond(operation: () -> CommandResponse): CommandResponse = try {
        onMainThread(operation)
    } catch (e: Exception) {
        // An exception without a message falls back to toString, which includes its class name.
        CommandResponse(success = false, result = e.message ?: e.toString())
    }

    /** The first node below [within] (all windows' roots when null), in pre-order, that [locator] finds. */
    private fun findOrNull(locator: ComposeLocator, within: SemanticsNode? = null): SemanticsNode? {
        // The flag is read on every lookup, so it can change between commands; with no provider,
        // merged trees are searched.
        val unmerged = useUnmergedTree?.invoke() ?: false
        // Starting from the children of within means the container node itself never matches; with
        // no scope, the root of each Compose root view is searched in turn.
        val starts = within?.children ?: composeRootViews().map { semanticsRoot(it, unmerged) }
        // Depth-first pre-order: a node is tested before its children, so when a parent and its
        // child both match, the parent is returned.
        fun visit(node: SemanticsNode): SemanticsNode? =
            if (locator.matches(node)) node else node.children.firstNotNullOfOrNull(::visit)
        return starts.firstNotNullOfOrNull(::visit)
    }

    private fun find(locator: ComposeLocator, within: SemanticsNode? = null): SemanticsNode =
        findOrNull(locator, within) ?: throw NoSuchElementException("No compose node found by $locator")

    /**
     * All three cases compare whole values: Text must equal one entry and ContentDesc must equal
     * one description in the list; substrings never match.
     */
    private fun ComposeLocator.matches(node: SemanticsNode): Boolean = when (this) {
        is ComposeLocator.TestTag -> node.config.getOrNull(SemanticsProperties.TestTag) == value
        is ComposeLocator.Text -> value in node.texts()
        is ComposeLocator.ContentDesc -> node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(value) == true
    }

    /**
     * Combines every Text entry with the EditableText value, so an editable node matches on its
     * current input as well as on its Text entries.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun act(node: SemanticsNode, action: CommandData.Action): CommandResponse {
        val config = node.config
        // The IllegalStateException reaches respond and becomes the failure message.
        fun missing(name: String): Nothing = throw IllegalStateException("Compose node has no $name action")
        fun setText(text: String) {
            val setText = config.getOrNull(SemanticsActions.SetText)?.action ?: missing("SetText")
            setText(AnnotatedString(text))
        }
        // Each known type falls through to the shared success response once its action lambda has
        // been called.
        when (action.type) {
            CommandType.CLICK -> (config.getOrNull(SemanticsActions.OnClick)?.action ?: missing("OnClick"))()
            CommandType.LONG_CLICK -> (config.getOrNull(SemanticsActions.OnLongClick)?.action ?: missing("OnLongClick"))()
            CommandType.INPUT_TEXT -> {
                val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
                // Appends to the current input: existing "ab" plus text "c" sends SetText("abc");
                // a node without editable text starts from empty.
                setText(config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() + text)
            }
            CommandType.REPLACE_TEXT -> setText(
                action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
            )
            // Needs the SetText action too, so a node without it fails like the other text
            // actions.
            CommandType.CLEAR_TEXT -> setText("")
            else -> return CommandResponse(success = false, result = "Unknown compose action type: ${action.type}")
        }
        return CommandResponse(success = true, result = "success")
    }

    /**
     * node is null when the locator found nothing.
     */
    private fun check(node: SemanticsNode?, assertion: CommandData.Assertion, locator: ComposeLocator): CommandResponse {
        fun expected(): String = assertion.expectedValue
            ?: throw IllegalArgumentException("Expected value is required for ${assertion.type} assertion")
        // Wraps every check that needs a node; on null it throws, so respond reports a missing
        // node rather than a false assertion.
        fun <T> property(read: (SemanticsNode) -> T): T =
            read(node ?: throw NoSuchElementException("No compose node found by $locator"))
        val config = node?.config
        // Displayed needs a found node, no InvisibleToUser mark, and a positive width and height
        // in the window; for example, a node with bounds 0×40 is not displayed.
        val displayed = node != null && config?.getOrNull(SemanticsProperties.InvisibleToUser) == null &&
            node.boundsInWindow.width > 0f && node.boundsInWindow.height > 0f
        val holds = when (assertion.type) {
            CommandType.EXISTS -> property { true }
            // Evaluated on the raw lookup result, so it holds exactly when nothing was found.
            CommandType.DOES_NOT_EXIST -> node == null
            CommandType.IS_DISPLAYED -> property { displayed }
            // Passes both for a missing node and for a found node that is hidden or has zero size.
            CommandType.IS_NOT_DISPLAYED -> !displayed
            CommandType.IS_ENABLED -> property { SemanticsProperties.Disabled !in it.config }
            CommandType.IS_DISABLED -> property { SemanticsProperties.Disabled in it.config }
            CommandType.IS_CLICKABLE -> property { SemanticsActions.OnClick in it.config }
            CommandType.IS_NOT_CLICKABLE -> property { SemanticsActions.OnClick !in it.config }
            CommandType.IS_SELECTED -> property { it.config.getOrNull(SemanticsProperties.Selected) == true }
            CommandType.IS_NOT_SELECTED -> property { it.config.getOrNull(SemanticsProperties.Selected) != true }
            CommandType.IS_CHECKED -> property { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
            // Holds for Off and Indeterminate, and for nodes with no toggleable state.
            CommandType.IS_NOT_CHECKED -> property { it.config.getOrNull(SemanticsProperties.ToggleableState) != ToggleableState.On }
            CommandType.IS_FOCUSED -> property { it.config.getOrNull(SemanticsProperties.Focused) == true }
            CommandType.IS_NOT_FOCUSED -> property { it.config.getOrNull(SemanticsProperties.Focused) != true }
            // expected() runs first, so a missing expectedValue fails the command even when the
            // node is also missing; the match is exact, so texts ["Total: 5"] fail HAS_TEXT "5"
            // but pass TEXT_CONTAINS "5".
            CommandType.HAS_TEXT -> expected().let { text -> property { text in it.texts() } }
            CommandType.TEXT_CONTAINS -> expected().let { text -> property { n -> n.texts().any { text in it } } }
            CommandType.HAS_CONTENT_DESCRIPTION -> expected().let { desc ->
                property { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            }
            // Searches for a substring in each description, whereas HAS_CONTENT_DESCRIPTION needs
            // one whole description to be equal.
            CommandType.CONTENT_DESCRIPTION_CONTAINS -> expected().let { desc ->
                property { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { desc in it } }
            }
            else -> return CommandResponse(success = false, result = "Unknown compose assertion type: ${assertion.type}")
        }
        return if (holds) {
            CommandResponse(success = true, result = "success")
        } else {
            // A check that evaluates to false gives this message; thrown errors instead carry
            // their own message through respond.
            CommandResponse(success = false, result = "Assertion ${assertion.type} failed for $locator")
        }
    }
}
