/*
 * Routes recorded UI actions and assertions to one of three backend executors, chosen by the
 * runtime type of each locator: Compose, View or UiAutomator. Each instance builds its own three
 * executors, and every call is forwarded to one of them, whose CommandResponse is passed back
 * unchanged. Compose work runs on Dispatchers.Default while the calling thread blocks until it is
 * done; View and UiAutomator calls run directly on the caller's thread. Web locators, and any list
 * call whose locators are not all Compose or all View, throw instead of returning a response.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import ai.tellavo.recordercore.models.locator.WebLocator

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Implements OperationExecutor by delegation only; it holds no state beyond the three executors
 * created at construction.
 */
class AndroidOperationExecutor(
    useUnmergedTree: (() -> Boolean)? = null
) : OperationExecutor {
    /**
     * The optional useUnmergedTree provider goes only to the Compose executor and stays null
     * unless the caller passes one.
     */
    private val composeExecutor = ComposeOperationExecutor(useUnmergedTree)
    private val viewExecutor = ViewOperationExecutor()
    private val uiAutomatorExecutor = UiAutomatorOperationExecutor()

    override fun performAction(locator: Locator, action: CommandData.Action): CommandResponse {
        Log.d("TellavoWS", "EXEC: performAction enter locatorKind=${locator::class.simpleName} action=${action.type}")
        // This when has no else branch, so it compiles only while these four checks cover every
        // Locator subtype; adding a subtype forces a new branch here.
        val response = when (locator) {
            is ComposeLocator -> runBlocking {
                // runBlocking makes the method synchronous: the caller waits while the Compose
                // executor runs on a Default pool thread, and any exception it throws reaches the
                // caller.
                withContext(Dispatchers.Default) {
                    composeExecutor.performAction(locator, action)
                }
            }
            is ViewLocator -> viewExecutor.performAction(locator, action)
            is UiAutomatorLocator -> uiAutomatorExecutor.performAction(locator, action)
            is WebLocator -> throw UnsupportedOperationException("Web node is not supported.")
        }
        // Reached only when no branch threw, so a Web locator or a failing executor produces the
        // enter log line without a matching exit line.
        Log.d("TellavoWS", "EXEC: performAction exit success=${response.success}")
        return response
    }

    override fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse {
        Log.d("TellavoWS", "EXEC: performAssertion enter locatorKind=${locator::class.simpleName} type=${assertion.type}")
        // Same dispatch as performAction, including the UnsupportedOperationException for Web
        // locators.
        val response = when (locator) {
            is ComposeLocator -> runBlocking {
                withContext(Dispatchers.Default) {
                    composeExecutor.performAssertion(locator, assertion)
                }
            }
            is ViewLocator -> viewExecutor.performAssertion(locator, assertion)
            is UiAutomatorLocator -> uiAutomatorExecutor.performAssertion(locator, assertion)
            is WebLocator -> throw UnsupportedOperationException("Web node is not supported.")
        }
        Log.d("TellavoWS", "EXEC: performAssertion exit success=${response.success}")
        return response
    }

    override fun performListItemAction(
        listLocator: Locator,
        itemLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        // Both locators must be of the same kind; for example a Compose list with a View item, or
        // any UiAutomator pair, falls through to the IllegalStateException.
        return when {
            listLocator is ComposeLocator && itemLocator is ComposeLocator -> runBlocking {
                withContext(Dispatchers.Default) {
                    composeExecutor.performListItemAction(listLocator, itemLocator, action)
                }
            }
            // Unlike the single-target methods, no UiAutomator branch exists for list calls, and
            // these methods write no log lines.
            listLocator is ViewLocator && itemLocator is ViewLocator -> {
                viewExecutor.performListItemAction(listLocator, itemLocator, action)
            }
            else -> throw IllegalStateException("Mixed or non-View locators not supported for list item actions")
        }
    }

    override fun performListItemAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        // Uses the same rules as performListItemAction: both locators Compose or both View,
        // otherwise IllegalStateException.
        return when {
            listLocator is ComposeLocator && itemLocator is ComposeLocator -> runBlocking {
                withContext(Dispatchers.Default) {
                    composeExecutor.performListItemAssertion(listLocator, itemLocator, assertion)
                }
            }
            listLocator is ViewLocator && itemLocator is ViewLocator -> {
                viewExecutor.performListItemAssertion(listLocator, itemLocator, assertion)
            }
            else -> throw IllegalStateException("Mixed or non-View locators not supported for list item assertion")
        }
    }

    override fun performListItemChildAction(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        return when {
            // All three locators must be Compose, or all three View; a single mismatched child
            // locator is enough to throw.
            listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator -> {
                runBlocking {
                    withContext(Dispatchers.Default) {
                        composeExecutor.performListItemChildAction(listLocator, itemLocator, itemChildLocator, action)
                    }
                }
            }
            listLocator is ViewLocator && itemLocator is ViewLocator && itemChildLocator is ViewLocator -> {
                viewExecutor.performListItemChildAction(listLocator, itemLocator, itemChildLocator, action)
            }
            else -> throw IllegalStateException("Mixed or non-Compose locators not supported for list item child actions")
        }
    }

    override fun performListItemChildAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        // The checks match performListItemChildAction, so only all-Compose and all-View triples
        // reach an executor.
        return when {
            listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator -> {
                runBlocking {
                    withContext(Dispatchers.Default) {
                        composeExecutor.performListItemChildAssertion(listLocator, itemLocator, itemChildLocator, assertion)
                    }
                }
            }
            listLocator is ViewLocator && itemLocator is ViewLocator && itemChildLocator is ViewLocator -> {
                viewExecutor.performListItemChildAssertion(listLocator, itemLocator, itemChildLocator, assertion)
            }
            else -> throw IllegalStateException("Mixed or non-Compose locators not supported for list item child assertions")
        }
    }
}
