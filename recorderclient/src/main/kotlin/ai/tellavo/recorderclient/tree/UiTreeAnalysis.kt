/*
 * Holds counts taken from a UI element tree and turns them into a plain-text report. The stored
 * totals and the list of interactive elements are only formatted, never recomputed, and the list
 * is capped at ten entries.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.entity.uielement.UiElement

data class UiTreeAnalysis(
    val totalElements: Int,
    val viewElements: Int,
    val composeElements: Int,
    val uiautomatorElements: Int = 0,
    val clickableElements: Int,
    val textElements: Int,
    val elementsWithTestTag: Int,
    val elementsWithResourceId: Int,
    val maxDepth: Int,
    val interactiveElements: List<UiElement>
) {
    /**
     * Returns the report as a string rather than printing it.
     */
    fun printSummary(): String {
        return buildString {
            appendLine("=== UI Tree Analysis ===")
            appendLine("Total elements: $totalElements")
            appendLine("View elements: $viewElements")
            appendLine("Compose elements: $composeElements")
            appendLine("UiAutomator elements: $uiautomatorElements")
            appendLine("Max depth: $maxDepth")
            appendLine("Clickable elements: $clickableElements")
            appendLine("Elements with text: $textElements")
            appendLine("Elements with test tag: $elementsWithTestTag")
            appendLine("Elements with resource ID: $elementsWithResourceId")
            // This count is the list's size, not a separate field.
            appendLine("Interactive elements: ${interactiveElements.size}")
            appendLine()
            
            if (interactiveElements.isNotEmpty()) {
                appendLine("Interactive elements:")
                interactiveElements.take(10).forEach { element ->
                    val typeIndicator = element.typeIndicator()
                    appendLine("  - $typeIndicator ${element.treeName}")
                }
                
                if (interactiveElements.size > 10) {
                    appendLine("  ... and ${interactiveElements.size - 10} more")
                }
            }
        }
    }
}
