package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator

import com.atiurin.ultron.core.uiautomator.uiobject2.UltronUiObject2
import com.atiurin.ultron.log.UltronLog

/**
 * Runs actions and assertions on the element matched by a UiAutomatorLocator through Ultron.
 * Failures, including thrown exceptions, come back as a failed CommandResponse.
 */
class UiAutomatorOperationExecutor {

    fun performAction(
        locator: UiAutomatorLocator,
        action: CommandData.Action
    ): CommandResponse {
        val startLog = "Execute UiAutomator action: $action"
        val response = executeWithSelector(locator, startLog) { selector ->
            when (action.type) {
                CommandType.CLICK -> { selector.click(); null }
                CommandType.LONG_CLICK -> { selector.longClick(); null }
                // A double click is sent as two successive single clicks.
                CommandType.DOUBLE_CLICK -> { selector.click(); selector.click(); null }
                CommandType.ADD_TEXT, CommandType.INPUT_TEXT -> {
                    // Missing text ends the operation with a failed response before the element is
                    // touched. executeWithSelector returns that response directly.
                    val text = action.text ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Text required for ${action.type}"
                    )
                    selector.addText(text)
                    null
                }
                CommandType.REPLACE_TEXT -> {
                    val text = action.text ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Text required for REPLACE_TEXT"
                    )
                    selector.replaceText(text)
                    null
                }
                CommandType.CLEAR_TEXT -> { selector.clear(); null }
                CommandType.SWIPE_UP -> { selector.swipeUp(); null }
                CommandType.SWIPE_DOWN -> { selector.swipeDown(); null }
                CommandType.SWIPE_LEFT -> { selector.swipeLeft(); null }
                CommandType.SWIPE_RIGHT -> { selector.swipeRight(); null }
                CommandType.SCROLL_UP -> { selector.scrollUp(); null }
                CommandType.SCROLL_DOWN -> { selector.scrollDown(); null }
                CommandType.SCROLL_LEFT -> { selector.scrollLeft(); null }
                CommandType.SCROLL_RIGHT -> { selector.scrollRight(); null }
                else -> CommandResponse(success = false, result = "Unsupported action: ${action.type}")
            }
        }
        UltronLog.info("UiAutomator action execution finished result: $response")
        return response
    }

    fun performAssertion(
        locator: UiAutomatorLocator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        val startLog = "Execute UiAutomator assertion: $assertion"
        val response = executeWithSelector(locator, startLog) { selector ->
            when (assertion.type) {
                CommandType.IS_DISPLAYED -> { selector.isDisplayed(); null }
                CommandType.IS_NOT_DISPLAYED -> { selector.isNotDisplayed(); null }
                CommandType.EXISTS -> { selector.isDisplayed(); null }
                CommandType.DOES_NOT_EXIST -> { selector.isNotDisplayed(); null }
                CommandType.IS_ENABLED -> { selector.isEnabled(); null }
                CommandType.IS_DISABLED -> { selector.isNotEnabled(); null }
                CommandType.IS_CHECKED -> { selector.isChecked(); null }
                CommandType.IS_NOT_CHECKED -> { selector.isNotChecked(); null }
                CommandType.IS_CLICKABLE -> { selector.isClickable(); null }
                CommandType.IS_NOT_CLICKABLE -> { selector.isNotClickable(); null }
                CommandType.IS_FOCUSABLE -> { selector.isFocusable(); null }
                CommandType.IS_NOT_FOCUSABLE -> { selector.isNotFocusable(); null }
                CommandType.IS_FOCUSED -> { selector.isFocused(); null }
                CommandType.IS_NOT_FOCUSED -> { selector.isNotFocused(); null }
                CommandType.IS_SELECTED -> { selector.isSelected(); null }
                CommandType.IS_NOT_SELECTED -> { selector.isNotSelected(); null }
                CommandType.HAS_TEXT -> {
                    val expectedValue = assertion.expectedValue ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Expected value required"
                    )
                    selector.hasText(expectedValue)
                    null
                }
                CommandType.TEXT_CONTAINS -> {
                    val expectedValue = assertion.expectedValue ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Expected value required"
                    )
                    selector.textContains(expectedValue)
                    null
                }
                CommandType.HAS_CONTENT_DESCRIPTION -> {
                    val expectedValue = assertion.expectedValue ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Expected value required"
                    )
                    selector.hasContentDescription(expectedValue)
                    null
                }
                CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
                    val expectedValue = assertion.expectedValue ?: return@executeWithSelector CommandResponse(
                        success = false,
                        result = "Expected value required"
                    )
                    selector.contentDescriptionContains(expectedValue)
                    null
                }
                else -> CommandResponse(success = false, result = "Unsupported assertion: ${assertion.type}")
            }
        }
        UltronLog.info("UiAutomator assertion execution finished with state: ${response.success}")
        return response
    }

    private inline fun executeWithSelector(
        locator: UiAutomatorLocator,
        startLog: String,
        operation: (UltronUiObject2) -> CommandResponse?
    ): CommandResponse {
        // Undefined is rejected up front, because toBySelector would throw for it.
        if (locator is UiAutomatorLocator.Undefined) {
            return CommandResponse(
                success = false,
                result = "UiAutomatorLocator is Undefined"
            )
        }
        return try {
            // These locals are written by the result handler. They hold the outcome reported once
            // the operation completes.
            var executionState = UiAutomatorExecutionState.IN_PROGRESS
            var result: String = "success"
            var success = true
            // The result handler records the operation outcome and releases the wait loop below
            val selector = UltronUiObject2.by(locator.toBySelector())
                .withResultHandler { operationResult ->
                    success = operationResult.success
                    result = operationResult.description
                    executionState = UiAutomatorExecutionState.COMPLETED
                }
            UltronLog.info(startLog)
            // A non-null return from the operation is returned at once and skips the wait. This
            // covers a missing argument or an unsupported type. Null means the operation was
            // dispatched and its outcome arrives through the result handler.
            operation(selector)?.let { return it }
            // Blocks, logging on each pass, until the result handler sets COMPLETED. The response
            // then carries the handler's success flag and description.
            while (executionState == UiAutomatorExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: $executionState")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            // Any exception becomes a failed response, including the IllegalArgumentException from
            // toBySelector for an empty combined locator. The result uses the message, or the
            // exception's string form when the message is null.
            CommandResponse(
                success = false,
                result = e.message ?: e.toString()
            )
        }
    }
}
