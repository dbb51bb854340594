/*
 * Checks the cycle check on node trees and the mapping of Compose semantics nodes to hybrid-tree
 * nodes.
 */
package ai.tellavo.recordercore

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.api.toUiNode
import ai.tellavo.recordercore.models.api.validateTree
import ai.tellavo.recordercore.models.entity.UiNodeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiModelsTest {
    @Test
    fun validateTreeAcceptsSharedNodesButFindsACycle() {
        // A node listed twice under one parent is shared, not a cycle, because only the current
        // path is tracked.
        val leaf = ApiUiNode(UiNodeType.View, className = "leaf")
        val root = ApiUiNode(UiNodeType.View, children = listOf(leaf, leaf))
        assertTrue(validateTree(root))

        val middle = ApiUiNode(UiNodeType.View, children = listOf(leaf))
        // children is a var, so the nodes can be rewired into root, middle, leaf and back to root.
        root.children = listOf(middle)
        leaf.children = listOf(root)
        assertFalse(validateTree(root))
    }

    @Test
    fun semanticsNodeBecomesComposeNodeWithStateFromItsProperties() {
        // Only the keys matter here: any value for OnClick or Disabled sets the state.
        val node = ApiSemanticsNode(
            testTag = "row",
            semanticsProperties = mapOf("OnClick" to "", "Disabled" to "kotlin.Unit"),
            children = listOf(ApiSemanticsNode(text = listOf("Hi"), semanticsProperties = mapOf("InvisibleToUser" to ""))),
        ).toUiNode()

        assertEquals(UiNodeType.Compose, node.type)
        assertTrue(node.isClickable)
        assertFalse(node.isEnabled)
        val child = node.children.single()
        assertEquals(listOf("Hi"), child.text)
        assertFalse(child.isVisible)
        // toUiNode sets each child's parent to the new node.
        assertSame(node, child.parent)
    }
}
