/*
 * Checks the helpers that decide what goes into a frame. It covers which fields the send
 * fingerprint ignores, which window roots are kept and in what order, how the current tree and its
 * primary accessibility root are chosen, and how Compose roots are handed out to containers.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TreeSelectionTest {
    /**
     * A UiAutomator node whose class name serves as a label in the assertions.
     */
    private fun root(pkg: String?, name: String = "root", bounds: Bounds? = null) =
        ApiUiNode(UiNodeType.UiAutomator, packageName = pkg, className = name, bounds = bounds)

    @Test
    fun sendFingerprintIgnoresTimeSeqScreenshotButNotANode() {
        val frame = ApiUiFrameData(1L, "d", "png1", root("app"), accessibilityTreeRoots = listOf(root("app")), seq = 1)
        val fingerprint = frame.sendFingerprint()

        // Time, screenshot and sequence number change with every frame, so they must not change
        // the fingerprint, while any change to a node must.
        assertEquals(fingerprint, frame.copy(timestamp = 2L, screenshot = "png2", seq = 7).sendFingerprint())
        assertNotEquals(fingerprint, frame.copy(apiUiNode = root("app", name = "other")).sendFingerprint())
        assertNotEquals(fingerprint, frame.copy(accessibilityTreeRoots = emptyList()).sendFingerprint())
    }

    @Test
    fun windowRootsKeepOrderDropHiddenAndRepeatedWindows() {
        // Two names share a window when their first letters match.
        val sameWindow = { a: String, b: String -> a.first() == b.first() }
        // "a-popup" shares the activity's window and "h-hidden" fails the visibility test, so both
        // are dropped. The espresso root comes last.
        val roots = selectDistinctWindowRoots("a-activity", listOf("a-popup", "b-popup", "h-hidden"), "c-espresso", { !it.startsWith("h") }, sameWindow)
        assertEquals(listOf("a-activity", "b-popup", "c-espresso"), roots)
        assertEquals(listOf("c-espresso"), selectDistinctWindowRoots(null, emptyList(), "c-espresso", { true }, sameWindow))
    }

    @Test
    fun appRootsComeFirstInTheirOrder() {
        val roots = listOf(root("sys", "s1"), root("app", "a1"), root("sys", "s2"), root("app", "a2"))
        // App roots move to the front, and each group keeps its own order. With no app package the
        // list stays as given.
        assertEquals(listOf("a1", "a2", "s1", "s2"), orderRootsAppFirst(roots, "app").map { it.className })
        assertEquals(roots, orderRootsAppFirst(roots, null))
    }

    @Test
    fun currentTreeIsTheMergedTreeElseTheComposeRootsAndPointsAtTheAppRoot() {
        val merged = root("app", "merged")
        val roots = listOf(root("sys"), root("app"))

        val withMerged = selectCurrentUiTree(merged, listOf(ApiSemanticsNode(testTag = "t")), roots, "app")
        assertSame(merged, withMerged.apiUiNode)
        // The index 1 is the app root's place in the list as passed, not its place after the app
        // roots are moved first.
        assertEquals(1, withMerged.primaryAccessibilityRootIndex)

        // Without a merged tree, the Compose roots become the children of a new node, in order.
        // The index is 0 even though the only root is from "sys", and it is null when there are no
        // roots.
        val composeOnly = selectCurrentUiTree(null, listOf(ApiSemanticsNode(testTag = "a"), ApiSemanticsNode(testTag = "b")), listOf(root("sys")), "app")
        assertEquals(listOf("a", "b"), composeOnly.apiUiNode!!.children.map { it.testTag })
        assertEquals(0, composeOnly.primaryAccessibilityRootIndex)

        val nothing = selectCurrentUiTree(null, emptyList(), emptyList(), "app")
        assertNull(nothing.apiUiNode)
        assertNull(nothing.primaryAccessibilityRootIndex)
    }

    @Test
    fun composeRootGoesToTheContainerWithItsBoundsAndOnlyOnce() {
        // Bounds take top, bottom, left and right, so "top" spans 0 to 100 vertically and "bottom"
        // spans 100 to 200.
        val top = Bounds(0f, 100f, 0f, 100f)
        val bottom = Bounds(100f, 200f, 0f, 100f)
        val pool = ComposeWindowRootPool(listOf(ApiSemanticsNode(testTag = "top", bounds = top), ApiSemanticsNode(testTag = "bottom", bounds = bottom)))

        // A container lying inside "bottom" gets it. A later container with bottom's exact bounds
        // gets the remaining "top", and once both are taken the pool gives null.
        assertEquals("bottom", pool.takeFor(root(null, bounds = Bounds(110f, 190f, 0f, 100f)))?.testTag)
        assertEquals("top", pool.takeFor(root(null, bounds = bottom))?.testTag)
        assertNull(pool.takeFor(root(null, bounds = top)))
    }
}
