package ai.tellavo.recordercore.models.entity.uielement

import ai.tellavo.recordercore.models.api.ApiUiNode

/**
 * An element of the hybrid tree as the debug utilities read it: the node it shows, its place in
 * the tree ([level], [parent], [children]) and a unique id. Building an element makes it the
 * parent of its children.
 */
sealed class UiElement(
    val node: ApiUiNode,
    val uid: String?,
    val level: Int,
    val children: List<UiElement>,
) {
    var parent: UiElement? = null

    init {
        children.forEach { it.parent = this }
    }

    /** The most telling name of the node: test tag, resource id, first text, then simple class name. */
    val treeName: String
        get() = node.testTag ?: node.resourceId ?: node.text?.firstOrNull()
            ?: node.className?.substringAfterLast('.') ?: node.type.name

    val text: String? get() = node.text?.joinToString(" ") ?: node.editableText
    val isClickable: Boolean get() = node.isClickable
    val isEnabled: Boolean get() = node.isEnabled
    val isVisible: Boolean get() = node.isVisible

    /** This element and every element below it, in pre-order. */
    fun getAllDescendants(): List<UiElement> = listOf(this) + children.flatMap { it.getAllDescendants() }
}

class ViewUiElement(node: ApiUiNode, uid: String?, level: Int, children: List<UiElement> = emptyList()) :
    UiElement(node, uid, level, children)

class ComposeUiElement(node: ApiUiNode, uid: String?, level: Int, children: List<UiElement> = emptyList()) :
    UiElement(node, uid, level, children)

class UiAutomatorUiElement(node: ApiUiNode, uid: String?, level: Int, children: List<UiElement> = emptyList()) :
    UiElement(node, uid, level, children)

class WebUiElement(node: ApiUiNode, uid: String?, level: Int, children: List<UiElement> = emptyList()) :
    UiElement(node, uid, level, children)
