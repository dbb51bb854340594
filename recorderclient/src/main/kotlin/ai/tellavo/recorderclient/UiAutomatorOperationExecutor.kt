/*
 * Runs recorded action and assertion commands as Ultron UiAutomator calls on a device element and
 * reports each outcome as a CommandResponse. Both public entry points dispatch on the command type
 * inside one shared helper. The helper first rejects an undefined locator, then builds an
 * UltronUiObject2 from the locator's By selector and attaches a result handler. A branch that can
 * settle the outcome itself, such as missing text or an unsupported type, returns a response at
 * once. Otherwise the helper waits until the handler records success or the last exception's text,
 * and any thrown exception becomes a failed response carrying its message.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import com.atiurin.ultron.core.uiautomator.uiobject2.UltronUiObject2
import com.atiurin.ultron.log.UltronLog

class UiAutomatorOperationExecutor {

    /**
     * Maps one action to a UiObject2 operation. Every supported branch yields null, so the helper
     * waits for the result handler's verdict, while an unsupported type returns a failed response
     * directly; the whole response is logged.
     */
    fun performAction(locator: UiAutomatorLocator, action: CommandData.Action): CommandResponse {
        return executeWithSelector(locator, "Execute UiAutomator action: $action") { selector ->
            when (action.type) {
                CommandType.CLICK -> {
                    selector.click()
                    null
                }
                CommandType.LONG_CLICK -> {
                    selector.longClick()
                    null
                }
                CommandType.DOUBLE_CLICK -> {
                    // DOUBLE_CLICK is sent as two separate clicks, one after the other, on the
                    // same selector.
                    selector.click()
                    selector.click()
                    null
                }
                // ADD_TEXT and INPUT_TEXT share one path that appends the text through addText; a
                // null text returns a failed response from the lambda without touching the
                // element.
                CommandType.ADD_TEXT, CommandType.INPUT_TEXT -> {
                    val text = action.text
                        ?: return@executeWithSelector CommandResponse(false, "Text required for ${action.type}")
                    selector.addText(text)
                    null
                }
                CommandType.REPLACE_TEXT -> {
                    // For example, action.text = null yields CommandResponse(false, "Text required
                    // for REPLACE_TEXT") straight away, with no wait on the result handler.
                    val text = action.text
                        ?: return@executeWithSelector CommandResponse(false, "Text required for REPLACE_TEXT")
                    selector.replaceText(text)
                    null
                }
                CommandType.CLEAR_TEXT -> {
                    selector.clear()
                    null
                }
                CommandType.SWIPE_UP -> {
                    selector.swipeUp()
                    null
                }
                CommandType.SWIPE_DOWN -> {
                    selector.swipeDown()
                    null
                }
                CommandType.SWIPE_LEFT -> {
                    selector.swipeLeft()
                    null
                }
                CommandType.SWIPE_RIGHT -> {
                    selector.swipeRight()
                    null
                }
                CommandType.SCROLL_UP -> {
                    selector.scrollUp()
                    null
                }
                CommandType.SCROLL_DOWN -> {
                    selector.scrollDown()
                    null
                }
                CommandType.SCROLL_LEFT -> {
                    selector.scrollLeft()
                    null
                }
                CommandType.SCROLL_RIGHT -> {
                    selector.scrollRight()
                    null
                }
                else -> CommandResponse(false, "Unsupported action: ${action.type}")
            }
        }.also {
            // Logs the full response, so both the success flag and the message or exception text
            // appear.
            UltronLog.info("UiAutomator action execution finished result: $it")
        }
    }

    /**
     * Maps one assertion to an Ultron check in the same way as actions: supported branches return
     * null and the helper collects the outcome, but only the success flag is logged.
     */
    fun performAssertion(locator: UiAutomatorLocator, assertion: CommandData.Assertion): CommandResponse {
        return executeWithSelector(locator, "Execute UiAutomator assertion: $assertion") { selector ->
            when (assertion.type) {
                CommandType.IS_DISPLAYED -> {
                    selector.isDisplayed()
                    null
                }
                CommandType.IS_NOT_DISPLAYED -> {
                    selector.isNotDisplayed()
                    null
                }
                CommandType.EXISTS -> {
                    // EXISTS runs the same isDisplayed check as IS_DISPLAYED, and DOES_NOT_EXIST
                    // below runs isNotDisplayed.
                    selector.isDisplayed()
                    null
                }
                CommandType.DOES_NOT_EXIST -> {
                    selector.isNotDisplayed()
                    null
                }
                CommandType.IS_ENABLED -> {
                    selector.isEnabled()
                    null
                }
                CommandType.IS_DISABLED -> {
                    selector.isNotEnabled()
                    null
                }
                CommandType.IS_CHECKED -> {
                    selector.isChecked()
                    null
                }
                CommandType.IS_NOT_CHECKED -> {
                    selector.isNotChecked()
                    null
                }
                CommandType.IS_CLICKABLE -> {
                    selector.isClickable()
                    null
                }
                CommandType.IS_NOT_CLICKABLE -> {
                    selector.isNotClickable()
                    null
                }
                CommandType.IS_FOCUSABLE -> {
                    selector.isFocusable()
                    null
                }
                CommandType.IS_NOT_FOCUSABLE -> {
                    selector.isNotFocusable()
                    null
                }
                CommandType.IS_FOCUSED -> {
                    selector.isFocused()
                    null
                }
                CommandType.IS_NOT_FOCUSED -> {
                    selector.isNotFocused()
                    null
                }
                CommandType.IS_SELECTED -> {
                    selector.isSelected()
                    null
                }
                CommandType.IS_NOT_SELECTED -> {
                    selector.isNotSelected()
                    null
                }
                CommandType.HAS_TEXT -> {
                    // The four text and content-description checks need expectedValue; when it is
                    // null they fail at once with "Expected value required" and never query the
                    // element.
                    val expected = assertion.expectedValue
                        ?: return@executeWithSelector CommandResponse(false, "Expected value required")
                    selector.hasText(expected)
                    null
                }
                CommandType.TEXT_CONTAINS -> {
                    val expected = assertion.expectedValue
                        ?: return@executeWithSelector CommandResponse(false, "Expected value required")
                    selector.textContains(expected)
                    null
                }
                CommandType.HAS_CONTENT_DESCRIPTION -> {
                    val expected = assertion.expectedValue
                        ?: return@executeWithSelector CommandResponse(false, "Expected value required")
                    selector.hasContentDescription(expected)
                    null
                }
                CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
                    val expected = assertion.expectedValue
                        ?: return@executeWithSelector CommandResponse(false, "Expected value required")
                    selector.contentDescriptionContains(expected)
                    null
                }
                else -> CommandResponse(false, "Unsupported assertion: ${assertion.type}")
            }
        }.also {
            UltronLog.info("UiAutomator assertion execution finished with state: ${it.success}")
        }
    }

    /**
     * Runs [operation] on a selector built from [locator]. A non-null result of [operation]
     * is returned as is; otherwise the outcome reported by the result handler is returned.
     */
    private inline fun executeWithSelector(
        locator: UiAutomatorLocator,
        startLog: String,
        operation: (UltronUiObject2) -> CommandResponse?
    ): CommandResponse {
        // This check runs before toBySelector is called, so an Undefined locator never reaches the
        // device and always yields a failed response.
        if (locator is UiAutomatorLocator.Undefined) {
            return CommandResponse(false, "UiAutomatorLocator is Undefined")
        }

        return try {
            // The result handler lambda writes these locals and the code reads them after the
            // operation returns; they start as in progress and successful, so a passing run
            // reports "success".
            var executionState = UiAutomatorExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            // The handler is attached before any operation runs, so the outcome of the selector
            // call reaches the shared locals.
            val uiSelector = UltronUiObject2.by(locator.toBySelector())
                .withResultHandler { actionResult ->
                    success = actionResult.success
                    if (!success) {
                        // On failure, the message is the text of the last exception recorded in
                        // the action result.
                        result = actionResult.exceptions.last().toString()
                    }
                    executionState = if (success) UiAutomatorExecutionState.SUCCESS else UiAutomatorExecutionState.FAIL
                }

            UltronLog.info(startLog)
            // A non-null value means the branch settled the outcome itself, for example missing
            // text or an unsupported type, so it is returned without waiting.
            val preliminary = operation(uiSelector)

            if (preliminary != null) {
                return preliminary
            }

            // Wait until the result handler has reported the outcome
            while (executionState == UiAutomatorExecutionState.IN_PROGRESS) {
                // Logs on every pass until the handler moves executionState away from IN_PROGRESS.
                UltronLog.info("Execution state: $executionState")
            }
            // Built from whatever the handler last set; for example, a failed isChecked gives
            // success = false plus the last exception's text.
            CommandResponse(success, result)
        } catch (e: Exception) {
            // Any exception, including one from toBySelector or a selector call, becomes a failed
            // response, and the exception's own text is used when its message is null.
            CommandResponse(false, e.message ?: e.toString())
        }
    }
}
