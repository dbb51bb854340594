package ai.tellavo.recorderclient

import android.graphics.Rect
import android.view.View
import kotlin.math.abs
import org.hamcrest.Description
import org.hamcrest.Matcher
import org.hamcrest.TypeSafeMatcher

/**
 * Each edge may differ by up to 4 px, inclusive. For example, expected left=100 matches actual
 * 96..104 but not 105.
 */
private const val BOUNDS_TOLERANCE_PX = 4.0

fun withViewBounds(left: Double, top: Double, right: Double, bottom: Double): Matcher<View> {
    return object : TypeSafeMatcher<View>() {
        /**
         * The one Rect is reused by every match call on this matcher.
         */
        private val visibleBounds = Rect()

        override fun describeTo(description: Description) {
            description.appendText("view with bounds approximately (left=$left, top=$top, right=$right, bottom=$bottom)")
        }

        override fun matchesSafely(view: View): Boolean {
            // A view with no visible area never matches, whatever its bounds.
            if (!view.getGlobalVisibleRect(visibleBounds)) return false
            val actualLeft = visibleBounds.left.toDouble()
            val actualTop = visibleBounds.top.toDouble()
            val actualRight = visibleBounds.right.toDouble()
            val actualBottom = visibleBounds.bottom.toDouble()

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
