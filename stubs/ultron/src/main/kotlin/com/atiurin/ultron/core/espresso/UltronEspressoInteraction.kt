// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.core.espresso

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.Root
import androidx.test.espresso.ViewAction
import androidx.test.espresso.ViewAssertion
import androidx.test.espresso.action.CoordinatesProvider
import androidx.test.espresso.action.GeneralClickAction
import androidx.test.espresso.action.GeneralLocation
import androidx.test.espresso.action.Press
import androidx.test.espresso.action.Tap
import androidx.test.espresso.action.ViewActions
import androidx.test.espresso.assertion.ViewAssertions
import androidx.test.espresso.matcher.RootMatchers
import androidx.test.espresso.matcher.ViewMatchers
import com.atiurin.ultron.core.common.UltronOperationResult
import com.atiurin.ultron.core.common.rethrowFailure
import com.atiurin.ultron.core.common.runOperation
import org.hamcrest.Matcher
import org.hamcrest.Matchers.allOf
import org.hamcrest.Matchers.containsString
import org.hamcrest.Matchers.not

/**
 * Espresso operations on the view that [matcher] finds in the root that [rootMatcher] picks. Each
 * operation is handed once to the result handler. [T] is the Espresso interaction type.
 */
class UltronEspressoInteraction<T>(
    val matcher: Matcher<View>,
    val rootMatcher: Matcher<Root> = RootMatchers.DEFAULT,
    val resultHandler: ((UltronOperationResult) -> Unit)? = null,
) {
    /** The view matching [childMatcher] inside this view. */
    fun getChild(childMatcher: Matcher<View>) =
        UltronEspressoInteraction<T>(allOf(childMatcher, ViewMatchers.isDescendantOfA(matcher)), rootMatcher, resultHandler)

    private fun interaction() = onView(matcher).inRoot(rootMatcher).withFailureHandler(rethrowFailure)

    /**
     * Each operation runs once, without retrying, so a view that is not ready yet fails at once,
     * unlike Ultron, which repeats the operation until its timeout runs out.
     */
    private fun perform(name: String, action: ViewAction) =
        runOperation("$name on $matcher", resultHandler) { interaction().perform(action) }

    private fun check(name: String, assertion: ViewAssertion) =
        runOperation("$name on $matcher", resultHandler) { interaction().check(assertion) }

    private fun assertMatches(name: String, viewMatcher: Matcher<View>) = check(name, ViewAssertions.matches(viewMatcher))

    private fun clickAt(name: String, location: GeneralLocation, offsetX: Int, offsetY: Int) {
        val at = CoordinatesProvider { view ->
            val xy = location.calculateCoordinates(view)
            floatArrayOf(xy[0] + offsetX, xy[1] + offsetY)
        }
        perform(name, GeneralClickAction(Tap.SINGLE, at, Press.FINGER, InputDevice.SOURCE_UNKNOWN, MotionEvent.BUTTON_PRIMARY))
    }

    fun click() = perform("click", ViewActions.click())
    fun longClick() = perform("longClick", ViewActions.longClick())
    fun doubleClick() = perform("doubleClick", ViewActions.doubleClick())
    fun typeText(text: String) = perform("typeText '$text'", ViewActions.typeText(text))
    fun replaceText(text: String) = perform("replaceText '$text'", ViewActions.replaceText(text))
    fun clearText() = perform("clearText", ViewActions.clearText())
    fun swipeUp() = perform("swipeUp", ViewActions.swipeUp())
    fun swipeDown() = perform("swipeDown", ViewActions.swipeDown())
    fun swipeLeft() = perform("swipeLeft", ViewActions.swipeLeft())
    fun swipeRight() = perform("swipeRight", ViewActions.swipeRight())
    fun scrollTo() = perform("scrollTo", ViewActions.scrollTo())

    fun clickTopLeft(offsetX: Int, offsetY: Int) = clickAt("clickTopLeft", GeneralLocation.TOP_LEFT, offsetX, offsetY)
    fun clickTopCenter(offsetY: Int) = clickAt("clickTopCenter", GeneralLocation.TOP_CENTER, 0, offsetY)
    fun clickTopRight(offsetX: Int, offsetY: Int) = clickAt("clickTopRight", GeneralLocation.TOP_RIGHT, offsetX, offsetY)
    fun clickCenterLeft(offsetX: Int) = clickAt("clickCenterLeft", GeneralLocation.CENTER_LEFT, offsetX, 0)
    fun clickCenterRight(offsetX: Int) = clickAt("clickCenterRight", GeneralLocation.CENTER_RIGHT, offsetX, 0)
    fun clickBottomLeft(offsetX: Int, offsetY: Int) = clickAt("clickBottomLeft", GeneralLocation.BOTTOM_LEFT, offsetX, offsetY)
    fun clickBottomCenter(offsetY: Int) = clickAt("clickBottomCenter", GeneralLocation.BOTTOM_CENTER, 0, offsetY)
    fun clickBottomRight(offsetX: Int, offsetY: Int) = clickAt("clickBottomRight", GeneralLocation.BOTTOM_RIGHT, offsetX, offsetY)

    fun isDisplayed() = assertMatches("isDisplayed", ViewMatchers.isDisplayed())
    fun isNotDisplayed() = assertMatches("isNotDisplayed", not(ViewMatchers.isDisplayed()))
    fun isCompletelyDisplayed() = assertMatches("isCompletelyDisplayed", ViewMatchers.isCompletelyDisplayed())
    fun exists() = assertMatches("exists", ViewMatchers.isAssignableFrom(View::class.java))
    fun doesNotExist() = check("doesNotExist", ViewAssertions.doesNotExist())
    fun isEnabled() = assertMatches("isEnabled", ViewMatchers.isEnabled())
    fun isNotEnabled() = assertMatches("isNotEnabled", ViewMatchers.isNotEnabled())
    fun isSelected() = assertMatches("isSelected", ViewMatchers.isSelected())
    fun isNotSelected() = assertMatches("isNotSelected", ViewMatchers.isNotSelected())
    fun isChecked() = assertMatches("isChecked", ViewMatchers.isChecked())
    fun isNotChecked() = assertMatches("isNotChecked", ViewMatchers.isNotChecked())
    fun isClickable() = assertMatches("isClickable", ViewMatchers.isClickable())
    fun isNotClickable() = assertMatches("isNotClickable", ViewMatchers.isNotClickable())
    fun isFocusable() = assertMatches("isFocusable", ViewMatchers.isFocusable())
    fun isNotFocusable() = assertMatches("isNotFocusable", ViewMatchers.isNotFocusable())
    fun hasFocus() = assertMatches("hasFocus", ViewMatchers.hasFocus())
    fun isJavascriptEnabled() = assertMatches("isJavascriptEnabled", ViewMatchers.isJavascriptEnabled())
    fun hasText(text: String) = assertMatches("hasText '$text'", ViewMatchers.withText(text))
    fun textContains(text: String) = assertMatches("textContains '$text'", ViewMatchers.withText(containsString(text)))
    fun hasContentDescription(text: String) =
        assertMatches("hasContentDescription '$text'", ViewMatchers.withContentDescription(text))
    fun contentDescriptionContains(text: String) =
        assertMatches("contentDescriptionContains '$text'", ViewMatchers.withContentDescription(containsString(text)))
}
