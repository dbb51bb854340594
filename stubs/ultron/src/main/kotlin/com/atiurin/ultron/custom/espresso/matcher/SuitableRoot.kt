// Stand-in for Ultron (com.atiurin.ultron), which no registry here serves: only the members that
// the recorder client calls.
package com.atiurin.ultron.custom.espresso.matcher

import android.view.View
import androidx.test.espresso.Root
import androidx.test.espresso.ViewInteraction
import androidx.test.espresso.matcher.RootMatchers
import androidx.test.espresso.util.TreeIterables
import com.atiurin.ultron.core.espresso.UltronEspressoInteraction
import com.atiurin.ultron.core.espresso.recyclerview.UltronRecyclerView
import org.hamcrest.Description
import org.hamcrest.Matcher
import org.hamcrest.Matchers.anyOf
import org.hamcrest.TypeSafeMatcher

/** A window root holding a view that [viewMatcher] finds, or Espresso's default root (for views that are absent). */
private fun suitableRoot(viewMatcher: Matcher<View>): Matcher<Root> = anyOf(
    object : TypeSafeMatcher<Root>() {
        override fun describeTo(description: Description) {
            description.appendText("root holding a view ").appendDescriptionOf(viewMatcher)
        }

        override fun matchesSafely(root: Root): Boolean =
            TreeIterables.breadthFirstViewTraversal(root.decorView).any { viewMatcher.matches(it) }
    },
    RootMatchers.DEFAULT,
)

fun Matcher<View>.withSuitableRoot() =
    UltronEspressoInteraction<ViewInteraction>(this, suitableRoot(this))

fun UltronRecyclerView.withSuitableRoot() = UltronRecyclerView(matcher, suitableRoot(matcher))
