/*
 * Routes recorded actions and assertions on the JVM to a Compose executor. Single-locator calls
 * send Compose locators to ComposeOperationExecutor. A view locator gets a failed CommandResponse,
 * and any other locator type throws IllegalStateException. List item calls need every supplied
 * locator to be Compose, and otherwise throw rather than return a failure. One composeExecutor per
 * instance serves every call.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.models.locator.ViewLocator

class JvmOperationExecutor : OperationExecutor {
    /**
     * Created once with this executor and shared by all Compose-routed calls.
     */
    private val composeExecutor = ComposeOperationExecutor()

    override fun performAction(locator: Locator, action: CommandData.Action): CommandResponse {
        // A ViewLocator yields CommandResponse with false and a message instead of an exception.
        // Any other Locator subtype throws IllegalStateException through error.
        return when (locator) {
            is ComposeLocator -> composeExecutor.performAction(locator, action)
            is ViewLocator -> CommandResponse(false, "View actions are not supported on this platform")
            else -> error("Unsupported locator type for action: $locator")
        }
    }

    override fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse {
        // Same routing as performAction: only Compose locators reach the executor, and view
        // locators fail softly.
        return when (locator) {
            is ComposeLocator -> composeExecutor.performAssertion(locator, assertion)
            is ViewLocator -> CommandResponse(false, "View assertions are not supported on this platform")
            else -> error("Unsupported locator type for assertion: $locator")
        }
    }

    override fun performListItemChildAction(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        // All three locators must be Compose. A single view locator among them throws here, unlike
        // performAction, which returns a failed response for views.
        return if (listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator) {
            composeExecutor.performListItemChildAction(listLocator, itemLocator, itemChildLocator, action)
        } else {
            throw IllegalStateException("Mixed or non-Compose locators not supported for list item child actions")
        }
    }

    override fun performListItemChildAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        // Same all-Compose requirement as the list item child action path.
        return if (listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator) {
            composeExecutor.performListItemChildAssertion(listLocator, itemLocator, itemChildLocator, assertion)
        } else {
            throw IllegalStateException("Mixed or non-Compose locators not supported for list item child assertions")
        }
    }

    override fun performListItemAction(
        listLocator: Locator,
        itemLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        // Both locators must be Compose, otherwise this throws IllegalStateException.
        return if (listLocator is ComposeLocator && itemLocator is ComposeLocator) {
            composeExecutor.performListItemAction(listLocator, itemLocator, action)
        } else {
            throw IllegalStateException("Mixed or non-Compose locators not supported for list item actions")
        }
    }

    override fun performListItemAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        // Mirrors performListItemAction: mixed or view locators throw rather than fail softly.
        return if (listLocator is ComposeLocator && itemLocator is ComposeLocator) {
            composeExecutor.performListItemAssertion(listLocator, itemLocator, assertion)
        } else {
            throw IllegalStateException("Mixed or non-Compose locators not supported for list item assertions")
        }
    }
}
