@file:JvmName("HybridTreeDebugUtilsKt")

package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.entity.uielement.ComposeUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiAutomatorUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiElement
import ai.tellavo.recordercore.models.entity.uielement.ViewUiElement
import ai.tellavo.recordercore.models.entity.uielement.WebUiElement

internal fun UiElement.typeIndicator(): String {
    // A when expression with no else must cover every case, so a new UiElement subtype will not
    // compile until it gets a marker here.
    return when(this) {
        is ViewUiElement -> "[V]"
        is ComposeUiElement -> "[C]"
        is UiAutomatorUiElement -> "[U]"
        is WebUiElement -> "[W]"
    }
}

/**
 * Расширения для удобного анализа гибридного дерева
 */
fun UiElement.analyze(): UiTreeAnalysis {
    return HybridTreeDebugUtils.analyzeUiTree(this)
}

fun UiElement.printToLog(tag: String = "UiTree") {
    HybridTreeDebugUtils.printUiTree(this, tag)
}
