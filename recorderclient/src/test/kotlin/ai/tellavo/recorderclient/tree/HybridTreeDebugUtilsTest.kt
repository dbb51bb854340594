/*
 * Checks the counts and the integrity report of the debug utilities on a small hybrid tree. The
 * tree is a FrameLayout root holding a View with a button and a tagged Compose card, a UiAutomator
 * element with blank text, and a web element.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.models.entity.uielement.ComposeUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiAutomatorUiElement
import ai.tellavo.recordercore.models.entity.uielement.ViewUiElement
import ai.tellavo.recordercore.models.entity.uielement.WebUiElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HybridTreeDebugUtilsTest {
    private val button = ViewUiElement(ApiUiNode(UiNodeType.View, text = listOf("OK"), resourceId = "ok", isClickable = true), "v2", 2)
    private val tagged = ComposeUiElement(ApiUiNode(UiNodeType.Compose, testTag = "card"), "c1", 2)
    private val tree = ViewUiElement(
        ApiUiNode(UiNodeType.View, className = "android.widget.FrameLayout"), "v0", 0,
        listOf(
            ViewUiElement(ApiUiNode(UiNodeType.View), "v1", 1, listOf(button, tagged)),
            UiAutomatorUiElement(ApiUiNode(UiNodeType.UiAutomator, text = listOf(" ")), "u1", 1),
            WebUiElement(ApiUiNode(UiNodeType.UiAutomator, text = listOf("link")), "w1", 1),
        ),
    )

    @Test
    fun analysisCountsEachKind() {
        val analysis = HybridTreeDebugUtils.analyzeUiTree(tree)
        // There are six elements, and the three Views are v0, v1 and the button. The UiAutomator
        // count is 1 although the web element's node also has type UiAutomator, so kinds go by
        // element class.
        assertEquals(6, analysis.totalElements)
        assertEquals(3, analysis.viewElements)
        assertEquals(1, analysis.composeElements)
        assertEquals(1, analysis.uiautomatorElements)
        assertEquals(1, analysis.clickableElements)
        // The text count is 2, for "OK" and "link"; the blank " " of the UiAutomator element is
        // not counted.
        assertEquals(2, analysis.textElements)
        assertEquals(1, analysis.elementsWithTestTag)
        assertEquals(1, analysis.elementsWithResourceId)
        // Levels run from 0 to 2, giving a maxDepth of 3.
        assertEquals(3, analysis.maxDepth)
        // The button is named by its resource id because it has no test tag. The web element is
        // listed although it is not clickable.
        assertEquals(listOf("ok", "link"), analysis.interactiveElements.map { it.treeName })
    }

    @Test
    fun integrityNamesWrongParentLevelAndMissingUid() {
        assertTrue(HybridTreeDebugUtils.validateTreeIntegrity(tree).isEmpty())

        // The orphan breaks three rules at once. Its uid is empty, its level is 3 under a level-0
        // root, and its parent is reset to another tree after building set it to broken. Each
        // issue is prefixed with the path of the child at index 0.
        val orphan = ViewUiElement(ApiUiNode(UiNodeType.View), "", 3)
        val broken = ViewUiElement(ApiUiNode(UiNodeType.View), "r", 0, listOf(orphan))
        orphan.parent = tree
        val issues = HybridTreeDebugUtils.validateTreeIntegrity(broken)
        assertEquals(3, issues.size)
        assertTrue(issues.all { it.startsWith("root[0]: ") })
    }
}
