// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.extensions

import android.view.View
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.UiController
import androidx.test.espresso.ViewAction
import androidx.test.espresso.matcher.ViewMatchers
import com.atiurin.ultron.core.common.UltronOperationResult
import com.atiurin.ultron.core.common.rethrowFailure
import com.atiurin.ultron.core.common.runOperation
import com.atiurin.ultron.core.espresso.UltronEspressoInteraction
import org.hamcrest.Matcher

/** The same interaction, handing each operation's outcome to [handler] instead of throwing on failure. */
fun <T> UltronEspressoInteraction<T>.withResultHandler(handler: (UltronOperationResult) -> Unit) =
    UltronEspressoInteraction<T>(matcher, rootMatcher, handler)

/** Runs [action] on the main thread on the view that this matcher finds, whatever its state (no visibility constraint). */
fun Matcher<View>.performOnViewForcibly(action: View.() -> Unit) {
    val matcher = this
    runOperation("performOnViewForcibly on $matcher", null) {
        onView(matcher).withFailureHandler(rethrowFailure).perform(object : ViewAction {
            override fun getConstraints(): Matcher<View> = ViewMatchers.isAssignableFrom(View::class.java)
            override fun getDescription() = "perform forcibly on $matcher"
            override fun perform(uiController: UiController, view: View) = view.action()
        })
    }
}
