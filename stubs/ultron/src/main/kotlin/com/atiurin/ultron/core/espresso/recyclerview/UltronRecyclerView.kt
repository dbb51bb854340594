// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.core.espresso.recyclerview

import android.view.View
import androidx.test.espresso.Root
import androidx.test.espresso.ViewInteraction
import androidx.test.espresso.matcher.RootMatchers
import androidx.test.espresso.matcher.ViewMatchers
import com.atiurin.ultron.core.espresso.UltronEspressoInteraction
import org.hamcrest.Matcher
import org.hamcrest.Matchers.allOf

/** A list: the view group that [matcher] finds, whose direct children are its items. */
class UltronRecyclerView(
    val matcher: Matcher<View>,
    val rootMatcher: Matcher<Root> = RootMatchers.DEFAULT,
) {
    /** The item of this list that [itemMatcher] finds. */
    fun item(itemMatcher: Matcher<View>) =
        UltronEspressoInteraction<ViewInteraction>(allOf(itemMatcher, ViewMatchers.withParent(matcher)), rootMatcher)
}

fun Matcher<View>.withRecyclerView() = UltronRecyclerView(this)
