@file:JvmName("ViewTreeBuilderKt")

package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.entity.uielement.ComposeUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiAutomatorUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiElement
import ai.tellavo.recordercore.models.entity.uielement.ViewUiElement
import ai.tellavo.recordercore.models.entity.uielement.WebUiElement

/**
 * Pretty print the entire UI element tree with hierarchy lines
 */
fun UiElement.printTree(indent: String = ""): String {
    val sb = StringBuilder()

    // Print current node
    when (this) {
        is ViewUiElement -> {
            // Shows the simple class name, e.g. "android.widget.Button" becomes "Button". "View"
            // is used when no class name is set.
            sb.append("$indent├─ ${treeName} [View: ${node.className?.substringAfterLast('.') ?: "View"}]")
            node.bounds?.let { b -> sb.append(" (${b.width}x${b.height})") }
        }
        is ComposeUiElement -> {
            sb.append("$indent├─ ${treeName} [Compose]")
            // Compose nodes report dimensions instead of bounds.
            node.dimensions?.let { d -> sb.append(" (${d.width}x${d.height})") }
        }
        is UiAutomatorUiElement -> {
            sb.append("$indent├─ ${treeName} [UiAutomator]")
            node.bounds?.let { b -> sb.append(" (${b.width}x${b.height})") }
        }
        is WebUiElement -> {
            sb.append("$indent├─ ${treeName} [Web]")
            node.bounds?.let { b -> sb.append(" (${b.width}x${b.height})") }
        }
    }
    // Each level adds "│  " to the indent, so a grandchild's line starts "│  │  ├─ ". Every node,
    // including the last child, uses "├─".
    sb.append("\n")

    // Print children with increased indentation
    children.forEach { child ->
        sb.append(child.printTree("$indent│  "))
    }

    return sb.toString()
}
