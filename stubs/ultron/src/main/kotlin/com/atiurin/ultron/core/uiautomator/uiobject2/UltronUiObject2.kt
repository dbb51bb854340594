// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.core.uiautomator.uiobject2

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.BySelector
import androidx.test.uiautomator.Direction
import androidx.test.uiautomator.UiDevice
import androidx.test.uiautomator.UiObject2
import androidx.test.uiautomator.UiObjectNotFoundException
import com.atiurin.ultron.core.common.UltronOperationResult
import com.atiurin.ultron.core.common.runOperation

/**
 * UiAutomator operations on the object that [selector] finds in any accessibility window, each
 * handed once to the result handler. The object is looked for until [TIMEOUT_MS] of real time has
 * passed.
 */
class UltronUiObject2 private constructor(
    private val selector: BySelector,
    private val resultHandler: ((UltronOperationResult) -> Unit)? = null,
) {
    fun withResultHandler(handler: (UltronOperationResult) -> Unit) = UltronUiObject2(selector, handler)

    private val device get() = UiDevice.getInstance(InstrumentationRegistry.getInstrumentation())

    private fun findOrNull(): UiObject2? {
        val deadline = System.nanoTime() + TIMEOUT_MS * 1_000_000
        while (true) {
            device.findObject(selector)?.let { return it }
            if (System.nanoTime() >= deadline) return null
            Thread.sleep(POLL_MS)
        }
    }

    private fun find(): UiObject2 = findOrNull() ?: throw UiObjectNotFoundException("UiObject2 not found by $selector")

    private fun run(name: String, operation: () -> Unit) = runOperation("$name on $selector", resultHandler, operation)

    private fun assert(name: String, condition: (UiObject2) -> Boolean) = run(name) {
        if (!condition(find())) throw AssertionError("Assertion '$name' failed for $selector")
    }

    private fun swipe(direction: Direction) = run("swipe $direction") { find().swipe(direction, SWIPE_PERCENT) }

    private fun scroll(direction: Direction) = run("scroll $direction") { find().scroll(direction, SWIPE_PERCENT) }

    fun click() = run("click") { find().click() }
    fun longClick() = run("longClick") { find().longClick() }
    fun addText(text: String) = run("addText '$text'") { find().let { it.text = (it.text ?: "") + text } }
    fun replaceText(text: String) = run("replaceText '$text'") { find().text = text }
    fun clear() = run("clear") { find().clear() }
    fun swipeUp() = swipe(Direction.UP)
    fun swipeDown() = swipe(Direction.DOWN)
    fun swipeLeft() = swipe(Direction.LEFT)
    fun swipeRight() = swipe(Direction.RIGHT)
    fun scrollUp() = scroll(Direction.UP)
    fun scrollDown() = scroll(Direction.DOWN)
    fun scrollLeft() = scroll(Direction.LEFT)
    fun scrollRight() = scroll(Direction.RIGHT)

    fun isDisplayed() = assert("isDisplayed") { !it.visibleBounds.isEmpty }
    fun isNotDisplayed() = run("isNotDisplayed") {
        val found = device.findObject(selector)
        if (found != null && !found.visibleBounds.isEmpty) throw AssertionError("$selector is displayed")
    }
    fun isEnabled() = assert("isEnabled") { it.isEnabled }
    fun isNotEnabled() = assert("isNotEnabled") { !it.isEnabled }
    fun isChecked() = assert("isChecked") { it.isChecked }
    fun isNotChecked() = assert("isNotChecked") { !it.isChecked }
    fun isClickable() = assert("isClickable") { it.isClickable }
    fun isNotClickable() = assert("isNotClickable") { !it.isClickable }
    fun isFocusable() = assert("isFocusable") { it.isFocusable }
    fun isNotFocusable() = assert("isNotFocusable") { !it.isFocusable }
    fun isFocused() = assert("isFocused") { it.isFocused }
    fun isNotFocused() = assert("isNotFocused") { !it.isFocused }
    fun isSelected() = assert("isSelected") { it.isSelected }
    fun isNotSelected() = assert("isNotSelected") { !it.isSelected }
    fun hasText(text: String) = assert("hasText '$text'") { it.text == text }
    fun textContains(text: String) = assert("textContains '$text'") { it.text?.contains(text) == true }
    fun hasContentDescription(text: String) = assert("hasContentDescription '$text'") { it.contentDescription == text }
    fun contentDescriptionContains(text: String) =
        assert("contentDescriptionContains '$text'") { it.contentDescription?.contains(text) == true }

    companion object {
        private const val TIMEOUT_MS = 3_000L
        private const val POLL_MS = 100L
        private const val SWIPE_PERCENT = 0.8f

        fun by(selector: BySelector) = UltronUiObject2(selector)
    }
}
