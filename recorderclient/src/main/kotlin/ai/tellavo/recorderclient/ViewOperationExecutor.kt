/*
 * Executes recorded view commands, actions and assertions, against Android views through Ultron's
 * Espresso wrappers and reports each outcome as a CommandResponse. Every public method turns its
 * ViewLocator arguments into Hamcrest matchers with toViewMatcher and attaches a result handler
 * that writes success, result and an execution state into local variables. It then dispatches on
 * the CommandType to one Ultron call and, once an interaction has been issued, loops until that
 * state leaves IN_PROGRESS. Single-view commands share executeWithMatcher, while the four list
 * methods repeat the same steps for a RecyclerView item or a child inside it. Exceptions thrown
 * during a command become failed responses, and withViewBounds supplies the bounds matcher.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ViewLocator
import android.graphics.Rect
import android.view.View
import androidx.test.espresso.ViewInteraction
import androidx.test.espresso.matcher.ViewMatchers
import com.atiurin.ultron.core.espresso.UltronEspressoInteraction
import com.atiurin.ultron.core.espresso.recyclerview.withRecyclerView
import com.atiurin.ultron.custom.espresso.matcher.withSuitableRoot
import com.atiurin.ultron.extensions.withResultHandler
import com.atiurin.ultron.log.UltronLog
import kotlin.math.abs
import org.hamcrest.Description
import org.hamcrest.Matcher
import org.hamcrest.Matchers.allOf
import org.hamcrest.TypeSafeMatcher

/**
 * Holds no state of its own; each call builds its own matcher and its own local result variables,
 * so nothing carries over from one command to the next.
 */
class ViewOperationExecutor {

    /**
     * Runs one action on the single view matched by locator. Each supported branch issues exactly
     * one Ultron interaction and then yields null, which tells executeWithMatcher to wait for the
     * result handler; only an unsupported type returns a response directly.
     */
    fun performAction(locator: ViewLocator, action: CommandData.Action): CommandResponse {
        val logMessage = "Try to execute view action: $action"
        return executeWithMatcher(locator, logMessage) {
            when (action.type) {
                CommandType.CLICK -> click()
                CommandType.LONG_CLICK -> longClick()
                CommandType.DOUBLE_CLICK -> doubleClick()
                // action.text doubles as the position name for CLICK_CUSTOM; when it is null the
                // click uses CENTER, and clickWithPosition resolves any other name.
                CommandType.CLICK_CUSTOM -> clickWithPosition(this, action.text ?: "CENTER")
                CommandType.INPUT_TEXT -> {
                    // A missing text throws inside the inlined operation, which sits within
                    // executeWithMatcher's try block, so the caller gets success=false with this
                    // message instead of an exception.
                    val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
                    typeText(text)
                }
                CommandType.REPLACE_TEXT -> {
                    val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
                    replaceText(text)
                }
                CommandType.CLEAR_TEXT -> clearText()
                CommandType.SWIPE_UP -> swipeUp()
                CommandType.SWIPE_DOWN -> swipeDown()
                CommandType.SWIPE_LEFT -> swipeLeft()
                CommandType.SWIPE_RIGHT -> swipeRight()
                CommandType.SCROLL_TO -> scrollTo()
                else -> return@executeWithMatcher CommandResponse(
                    success = false,
                    result = "Unknown view action type: ${action.type}"
                )
            }
            // Reached only after an interaction was issued, and returning null sends
            // executeWithMatcher on to its wait loop. The else branch above instead returns a
            // ready failure, which skips that loop, since no interaction was started whose handler
            // could change the state.
            null
        }
    }

    /**
     * Checks one property of the single view matched by locator, following the same pattern as
     * performAction: one Ultron assertion per branch, null to await the handler, or a direct
     * failure response for a type not listed.
     */
    fun performAssertion(locator: ViewLocator, assertion: CommandData.Assertion): CommandResponse {
        val logMessage = "Try to execute view assertion: $assertion"
        return executeWithMatcher(locator, logMessage) {
            when (assertion.type) {
                CommandType.IS_DISPLAYED -> isDisplayed()
                CommandType.IS_NOT_DISPLAYED -> isNotDisplayed()
                CommandType.EXISTS -> exists()
                CommandType.DOES_NOT_EXIST -> doesNotExist()
                CommandType.IS_ENABLED -> isEnabled()
                // IS_DISABLED is answered by isNotEnabled(); there is no separate disabled check.
                CommandType.IS_DISABLED -> isNotEnabled()
                CommandType.IS_SELECTED -> isSelected()
                CommandType.IS_NOT_SELECTED -> isNotSelected()
                CommandType.HAS_TEXT -> {
                    // HAS_TEXT and the three text and description checks below all read
                    // expectedValue; a null value throws and comes back as a failed response
                    // carrying this message.
                    val expectedText = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for HAS_TEXT assertion")
                    hasText(expectedText)
                }
                CommandType.TEXT_CONTAINS -> {
                    val expectedText = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for TEXT_CONTAINS assertion")
                    textContains(expectedText)
                }
                CommandType.HAS_CONTENT_DESCRIPTION -> {
                    val expectedDesc = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for HAS_CONTENT_DESCRIPTION assertion")
                    hasContentDescription(expectedDesc)
                }
                CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
                    val expectedDesc = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for CONTENT_DESCRIPTION_CONTAINS assertion")
                    contentDescriptionContains(expectedDesc)
                }
                CommandType.IS_COMPLETELY_DISPLAYED -> isCompletelyDisplayed()
                CommandType.IS_CLICKABLE -> isClickable()
                CommandType.IS_NOT_CLICKABLE -> isNotClickable()
                CommandType.IS_FOCUSABLE -> isFocusable()
                CommandType.IS_NOT_FOCUSABLE -> isNotFocusable()
                // IS_FOCUSED is answered by hasFocus().
                CommandType.IS_FOCUSED -> hasFocus()
                CommandType.IS_JAVASCRIPT_ENABLED -> isJavascriptEnabled()
                CommandType.IS_CHECKED -> isChecked()
                CommandType.IS_NOT_CHECKED -> isNotChecked()
                else -> return@executeWithMatcher CommandResponse(
                    success = false,
                    result = "Unknown view assertion type: ${assertion.type}"
                )
            }
            null
        }
    }

    /**
     * Runs an action on a RecyclerView item: listLocator selects the list and itemLocator selects
     * the item inside it. The handler, wait and catch steps of executeWithMatcher are repeated
     * inline here, since that helper's operation only receives an interaction built from a plain
     * view matcher.
     */
    fun performListItemAction(listLocator: ViewLocator, itemLocator: ViewLocator, action: CommandData.Action): CommandResponse {
        val response = try {
            // The result handler below writes these three locals; executionState stays IN_PROGRESS
            // until the handler has run.
            var executionState = ViewExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            val listMatcher = listLocator.toViewMatcher()
            val itemMatcher = itemLocator.toViewMatcher()

            // The handler records the outcome. On failure, result becomes the text of the last
            // recorded exception, and executionState moves to SUCCESS or FAIL, which ends the wait
            // loop further down.
            val matcher = listMatcher.withRecyclerView().withSuitableRoot().item(itemMatcher).withResultHandler { res ->
                success = res.success
                if (!success) {
                    result = res.exceptions.last().toString()
                }
                executionState =
                    if (success) ViewExecutionState.SUCCESS else ViewExecutionState.FAIL
            }

            // Unlike performAction, an unknown type throws through error(), so the catch turns it
            // into success=false with "Unknown action type: ..." as the result.
            when (action.type) {
                CommandType.CLICK -> matcher.click()
                CommandType.LONG_CLICK -> matcher.longClick()
                CommandType.DOUBLE_CLICK -> matcher.doubleClick()
                // CLICK_CUSTOM performs a plain click on the item here; action.text is not read as
                // a position, unlike in performAction.
                CommandType.CLICK_CUSTOM -> matcher.click()
                CommandType.INPUT_TEXT -> {
                    val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
                    matcher.typeText(text)
                }
                CommandType.REPLACE_TEXT -> {
                    val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
                    matcher.replaceText(text)
                }
                CommandType.CLEAR_TEXT -> matcher.clearText()
                CommandType.SWIPE_UP -> matcher.swipeUp()
                CommandType.SWIPE_DOWN -> matcher.swipeDown()
                CommandType.SWIPE_LEFT -> matcher.swipeLeft()
                CommandType.SWIPE_RIGHT -> matcher.swipeRight()
                CommandType.SCROLL_TO -> matcher.scrollTo()
                else -> error("Unknown action type: ${action.type}")
            }
            // Loops, logging on every pass, until the handler has set SUCCESS or FAIL. The
            // response is built only after that, so success and result hold the values the handler
            // wrote.
            while (executionState == ViewExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: ${executionState}")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            // Failures from locator conversion, a missing text, an unknown type or the interaction
            // itself all end here. The result is the exception message, which may be null.
            CommandResponse(
                success = false,
                result = e.message
            )
        }
        UltronLog.info("List item action execution finished result: ${response}")
        return response
    }

    /**
     * Assertion counterpart of performListItemAction. It checks the RecyclerView item chosen by
     * itemLocator inside the list chosen by listLocator, with the same handler, wait and catch
     * flow.
     */
    fun performListItemAssertion(listLocator: ViewLocator, itemLocator: ViewLocator, assertion: CommandData.Assertion): CommandResponse {
        val response = try {
            var executionState = ViewExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            val listMatcher = listLocator.toViewMatcher()
            val itemMatcher = itemLocator.toViewMatcher()

            val matcher = listMatcher.withRecyclerView().withSuitableRoot().item(itemMatcher).withResultHandler { res ->
                success = res.success
                if (!success) {
                    result = res.exceptions.last().toString()
                }
                executionState =
                    if (success) ViewExecutionState.SUCCESS else ViewExecutionState.FAIL
            }

            // Uses the same type mapping as performAssertion, except that an unknown type throws
            // through error() and is reported by the catch block.
            when (assertion.type) {
                CommandType.IS_DISPLAYED -> matcher.isDisplayed()
                CommandType.IS_NOT_DISPLAYED -> matcher.isNotDisplayed()
                CommandType.EXISTS -> matcher.exists()
                CommandType.DOES_NOT_EXIST -> matcher.doesNotExist()
                CommandType.IS_ENABLED -> matcher.isEnabled()
                CommandType.IS_DISABLED -> matcher.isNotEnabled()
                CommandType.IS_SELECTED -> matcher.isSelected()
                CommandType.IS_NOT_SELECTED -> matcher.isNotSelected()
                CommandType.HAS_TEXT -> {
                    // A null expectedValue throws here; the catch reports its message as the
                    // failed result.
                    val text = assertion.expectedValue ?: throw IllegalArgumentException("Text is required for HAS_TEXT assertion")
                    matcher.hasText(text)
                }
                CommandType.TEXT_CONTAINS -> {
                    val text = assertion.expectedValue ?: throw IllegalArgumentException("Text is required for TEXT_CONTAINS assertion")
                    matcher.textContains(text)
                }
                CommandType.HAS_CONTENT_DESCRIPTION -> {
                    val text = assertion.expectedValue ?: throw IllegalArgumentException("Text is required for HAS_CONTENT_DESCRIPTION assertion")
                    matcher.hasContentDescription(text)
                }
                CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
                    val text = assertion.expectedValue ?: throw IllegalArgumentException("Text is required for CONTENT_DESCRIPTION_CONTAINS assertion")
                    matcher.contentDescriptionContains(text)
                }
                CommandType.IS_COMPLETELY_DISPLAYED -> matcher.isCompletelyDisplayed()
                CommandType.IS_CLICKABLE -> matcher.isClickable()
                CommandType.IS_NOT_CLICKABLE -> matcher.isNotClickable()
                CommandType.IS_FOCUSABLE -> matcher.isFocusable()
                CommandType.IS_NOT_FOCUSABLE -> matcher.isNotFocusable()
                CommandType.IS_FOCUSED -> matcher.hasFocus()
                CommandType.IS_JAVASCRIPT_ENABLED -> matcher.isJavascriptEnabled()
                CommandType.IS_CHECKED -> matcher.isChecked()
                CommandType.IS_NOT_CHECKED -> matcher.isNotChecked()
                else -> error("Unknown assertion type: ${assertion.type}")
            }
            while (executionState == ViewExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: ${executionState}")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            CommandResponse(
                success = false,
                result = e.message
            )
        }
        UltronLog.info("List item action execution finished result: ${response}")
        return response
    }

    /**
     * Runs an action on a child view inside a RecyclerView item: getChild narrows the item
     * interaction to the view matched by itemChildLocator. Otherwise the flow matches
     * performListItemAction, including CLICK_CUSTOM as a plain click.
     */
    fun performListItemChildAction(listLocator: ViewLocator, itemLocator: ViewLocator, itemChildLocator: ViewLocator, action: CommandData.Action): CommandResponse {
        val response = try {
            var executionState = ViewExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            val listMatcher = listLocator.toViewMatcher()
            val itemMatcher = itemLocator.toViewMatcher()
            val childMatcher = itemChildLocator.toViewMatcher()

            val matcher = listMatcher.withRecyclerView().withSuitableRoot().item(itemMatcher).getChild(childMatcher).withResultHandler { res ->
                success = res.success
                if (!success) {
                    result = res.exceptions.last().toString()
                }
                executionState =
                    if (success) ViewExecutionState.SUCCESS else ViewExecutionState.FAIL
            }

            // Logged before dispatch, so the log shows the action even when a missing text or an
            // unknown type then throws.
            UltronLog.info("Try to execute list child action: $action")
            when (action.type) {
                CommandType.CLICK -> matcher.click()
                CommandType.LONG_CLICK -> matcher.longClick()
                CommandType.DOUBLE_CLICK -> matcher.doubleClick()
                CommandType.CLICK_CUSTOM -> matcher.click()
                CommandType.INPUT_TEXT -> {
                    val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
                    matcher.typeText(text)
                }
                CommandType.REPLACE_TEXT -> {
                    val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
                    matcher.replaceText(text)
                }
                CommandType.CLEAR_TEXT -> matcher.clearText()
                CommandType.SWIPE_UP -> matcher.swipeUp()
                CommandType.SWIPE_DOWN -> matcher.swipeDown()
                CommandType.SWIPE_LEFT -> matcher.swipeLeft()
                CommandType.SWIPE_RIGHT -> matcher.swipeRight()
                CommandType.SCROLL_TO -> matcher.scrollTo()
                else -> error("Unknown action type: ${action.type}")
            }
            while (executionState == ViewExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: ${executionState}")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            CommandResponse(
                success = false,
                result = e.message
            )
        }
        UltronLog.info("List child assertion execution finished with state: ${response.success}")
        return response
    }

    /**
     * Assertion counterpart of performListItemChildAction. It checks the child of the matched
     * item, uses the same type mapping as performAssertion, and throws unknown types so the catch
     * reports them.
     */
    fun performListItemChildAssertion(listLocator: ViewLocator, itemLocator: ViewLocator, itemChildLocator: ViewLocator, assertion: CommandData.Assertion): CommandResponse {
        val response  = try {
            var executionState = ViewExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            val listMatcher = listLocator.toViewMatcher()
            val itemMatcher = itemLocator.toViewMatcher()
            val childMatcher = itemChildLocator.toViewMatcher()

            val matcher = listMatcher.withRecyclerView().withSuitableRoot().item(itemMatcher).getChild(childMatcher).withResultHandler { res ->
                success = res.success
                if (!success) {
                    result = res.exceptions.last().toString()
                }
                executionState =
                    if (success) ViewExecutionState.SUCCESS else ViewExecutionState.FAIL
            }

            UltronLog.info("Try to execute list child assertion: $assertion")
            when (assertion.type) {
                CommandType.IS_DISPLAYED -> matcher.isDisplayed()
                CommandType.IS_NOT_DISPLAYED -> matcher.isNotDisplayed()
                CommandType.EXISTS -> matcher.exists()
                CommandType.DOES_NOT_EXIST -> matcher.doesNotExist()
                CommandType.IS_ENABLED -> matcher.isEnabled()
                CommandType.IS_DISABLED -> matcher.isNotEnabled()
                CommandType.IS_SELECTED -> matcher.isSelected()
                CommandType.IS_NOT_SELECTED -> matcher.isNotSelected()
                CommandType.HAS_TEXT -> {
                    val expectedText = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for HAS_TEXT assertion")
                    matcher.hasText(expectedText)
                }
                CommandType.TEXT_CONTAINS -> {
                    val expectedText = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for TEXT_CONTAINS assertion")
                    matcher.textContains(expectedText)
                }
                CommandType.HAS_CONTENT_DESCRIPTION -> {
                    val expectedDesc = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for HAS_CONTENT_DESCRIPTION assertion")
                    matcher.hasContentDescription(expectedDesc)
                }
                CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
                    val expectedDesc = assertion.expectedValue ?: throw IllegalArgumentException("Expected value is required for CONTENT_DESCRIPTION_CONTAINS assertion")
                    matcher.contentDescriptionContains(expectedDesc)
                }
                CommandType.IS_COMPLETELY_DISPLAYED -> matcher.isCompletelyDisplayed()
                CommandType.IS_CLICKABLE -> matcher.isClickable()
                CommandType.IS_NOT_CLICKABLE -> matcher.isNotClickable()
                CommandType.IS_FOCUSABLE -> matcher.isFocusable()
                CommandType.IS_NOT_FOCUSABLE -> matcher.isNotFocusable()
                CommandType.IS_FOCUSED -> matcher.hasFocus()
                CommandType.IS_JAVASCRIPT_ENABLED -> matcher.isJavascriptEnabled()
                CommandType.IS_CHECKED -> matcher.isChecked()
                CommandType.IS_NOT_CHECKED -> matcher.isNotChecked()
                else -> error("Unknown assertion type: ${assertion.type}")
            }
            while (executionState == ViewExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: ${executionState}")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            CommandResponse(
                success = false,
                result = e.message
            )
        }
        UltronLog.info("List child assertion execution finished with state: ${response.success}")
        return response
    }

    /**
     * Shared runner for performAction and performAssertion. Because the function is inline, the
     * body of operation is placed inside this try block, so exceptions thrown there become failed
     * responses and a labelled return from the lambda hands back a response directly. A non-null
     * value is passed straight out, while null means an interaction was issued and its outcome
     * must be awaited.
     */
    private inline fun executeWithMatcher(
        locator: ViewLocator,
        startLog: String,
        operation: UltronEspressoInteraction<ViewInteraction>.() -> CommandResponse?
    ): CommandResponse {
        return try {
            var executionState = ViewExecutionState.IN_PROGRESS
            var result = "success"
            var success = true

            // The handler writes success, result and executionState. On failure, result is the
            // last exception's toString(), that is, its class name followed by its message.
            val matcher = locator.toViewMatcher().withSuitableRoot().withResultHandler { res ->
                success = res.success
                if (!success) {
                    result = res.exceptions.last().toString()
                }
                executionState =
                    if (success) ViewExecutionState.SUCCESS else ViewExecutionState.FAIL
            }

            // Logs the caller's start message together with the string form of the matcher.
            UltronLog.info(startLog + " with matcher: $matcher")
            val earlyResponse = operation(matcher)
            if (earlyResponse != null) return earlyResponse
            // Wait until the result handler reports the outcome
            while (executionState == ViewExecutionState.IN_PROGRESS) {
                UltronLog.info("Execution state: ${executionState}")
            }
            CommandResponse(
                success = success,
                result = result
            )
        } catch (e: Exception) {
            CommandResponse(
                success = false,
                result = e.message
            )
        }
    }

    /**
     * Converts a locator tree into a Hamcrest matcher by recursion. Each context locator calls
     * toViewMatcher on its nested locators, so a sibling locator whose base is a parent locator
     * becomes an allOf that contains a withParent matcher.
     */
    private fun ViewLocator.toViewMatcher(): Matcher<View> {
        // ClassNameLocator loads its class by name and matches that class and its subclasses. An
        // unknown class name throws, and Undefined throws through error(); the calling method
        // catches both and returns a failed response. BoundsLocator passes its four edges to
        // withViewBounds.
        return when (this) {
            is ViewLocator.ResourceIdLocator -> ViewMatchers.withId(this.resourceId)
            is ViewLocator.TextLocator -> ViewMatchers.withText(this.value)
            is ViewLocator.ContentDescLocator -> ViewMatchers.withContentDescription(this.value)
            is ViewLocator.ParentContextLocator -> {
                // With a base, both conditions must hold: the view matches the base, and its
                // direct parent matches parentLocator. Without a base, any view whose parent
                // matches is accepted.
                val base = this.baseLocator
                if (base != null) {
                    allOf(
                        base.toViewMatcher(),
                        ViewMatchers.withParent(this.parentLocator.toViewMatcher())
                    )
                } else {
                    ViewMatchers.withParent(this.parentLocator.toViewMatcher())
                }
            }
            is ViewLocator.DescendantContextLocator -> {
                // Here the view itself must contain a descendant that matches descendantLocator,
                // which is the reverse direction of the ancestor case below.
                val base = this.baseLocator
                if (base != null) {
                    allOf(
                        base.toViewMatcher(),
                        ViewMatchers.hasDescendant(this.descendantLocator.toViewMatcher())
                    )
                } else {
                    ViewMatchers.hasDescendant(this.descendantLocator.toViewMatcher())
                }
            }
            is ViewLocator.AncestorContextLocator -> {
                // isDescendantOfA accepts views at any depth under a view matching
                // ancestorLocator, not only direct children as withParent does.
                val base = this.baseLocator
                if (base != null) {
                    allOf(
                        base.toViewMatcher(),
                        ViewMatchers.isDescendantOfA(this.ancestorLocator.toViewMatcher())
                    )
                } else {
                    ViewMatchers.isDescendantOfA(this.ancestorLocator.toViewMatcher())
                }
            }
            is ViewLocator.SiblingContextLocator -> {
                val base = this.baseLocator
                if (base != null) {
                    allOf(base.toViewMatcher(), ViewMatchers.hasSibling(this.siblingLocator.toViewMatcher()))
                } else {
                    ViewMatchers.hasSibling(this.siblingLocator.toViewMatcher())
                }
            }
            is ViewLocator.CombinedPropertiesLocator -> {
                // Every listed locator must match the same view; for example, a resource-id
                // locator combined with a text locator finds only a view that has both.
                allOf(this.locators.map { it.toViewMatcher() })
            }
            is ViewLocator.ClassNameLocator -> ViewMatchers.isAssignableFrom(Class.forName(this.className) as Class<View>)
            is ViewLocator.BoundsLocator -> this.run { withViewBounds(left, top, right, bottom) }
            is ViewLocator.Undefined -> error("Undefined locator")
        }
    }

    /**
     * Maps a position name to one of Ultron's edge or corner clicks. Names are compared after
     * uppercase(), so "top_left" works too, and any name that matches no branch falls back to a
     * plain click(). Every edge and corner call receives 0 for each of its numeric arguments.
     */
    private fun clickWithPosition(matcher: UltronEspressoInteraction<ViewInteraction>, position: String) {
        when (position.uppercase()) {
            "CENTER" -> matcher.click()
            "TOP_LEFT" -> matcher.clickTopLeft(0, 0)
            "TOP_CENTER" -> matcher.clickTopCenter(0)
            "TOP_RIGHT" -> matcher.clickTopRight(0, 0)
            "CENTER_LEFT" -> matcher.clickCenterLeft(0)
            "CENTER_RIGHT" -> matcher.clickCenterRight(0)
            "BOTTOM_LEFT" -> matcher.clickBottomLeft(0, 0)
            "BOTTOM_CENTER" -> matcher.clickBottomCenter(0)
            "BOTTOM_RIGHT" -> matcher.clickBottomRight(0, 0)
            else -> matcher.click()
        }
    }
}

/**
 * Largest allowed distance, in pixels, between each expected edge and the view's actual edge; the
 * comparison includes the limit itself.
 */
private const val BOUNDS_TOLERANCE_PX = 4.0

/**
 * Builds a matcher for a view whose visible on-screen rectangle lies within BOUNDS_TOLERANCE_PX of
 * the given edges on all four sides.
 */
fun withViewBounds(left: Double, top: Double, right: Double, bottom: Double): Matcher<View> {
    return object : TypeSafeMatcher<View>() {
        /**
         * Allocated once per matcher and overwritten by every matchesSafely call.
         */
        private val visibleBounds = Rect()

        override fun describeTo(description: Description) {
            description.appendText("view with bounds approximately (left=$left, top=$top, right=$right, bottom=$bottom)")
        }

        override fun matchesSafely(view: View): Boolean {
            // getGlobalVisibleRect fills visibleBounds with the visible part of the view in global
            // coordinates and returns false when no part is visible, so views that are not visible
            // at all never match. A partly clipped view is compared by its visible part only.
            if (!view.getGlobalVisibleRect(visibleBounds)) return false
            val actualLeft = visibleBounds.left.toDouble()
            val actualTop = visibleBounds.top.toDouble()
            val actualRight = visibleBounds.right.toDouble()
            val actualBottom = visibleBounds.bottom.toDouble()

            // Each edge is checked on its own. For example, expected left=100, top=200, right=300,
            // bottom=400 against actual 103, 198, 304, 400 gives diffs of 3, 2, 4 and 0, all
            // within 4, so the view matches; an actual left of 105 would give 5 and fail.
            val leftDiff = abs(actualLeft - left)
            val topDiff = abs(actualTop - top)
            val rightDiff = abs(actualRight - right)
            val bottomDiff = abs(actualBottom - bottom)

            return leftDiff <= BOUNDS_TOLERANCE_PX &&
                    topDiff <= BOUNDS_TOLERANCE_PX &&
                    rightDiff <= BOUNDS_TOLERANCE_PX &&
                    bottomDiff <= BOUNDS_TOLERANCE_PX
        }
    }
}
