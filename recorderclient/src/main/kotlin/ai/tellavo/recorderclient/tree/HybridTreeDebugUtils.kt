/*
 * Renders, measures and checks a hybrid UI tree whose nodes are View, Compose, UiAutomator or Web
 * elements. buildTreeString walks the tree depth-first and writes one line per node, starting with
 * a type marker from typeIndicator. printUiTree sends that text to UltronLog. analyzeUiTree
 * collects the descendants once, counts them by type and trait, and gets the depth from a separate
 * recursion. validateTreeIntegrity recurses with a path string and gathers parent, level and UID
 * mismatches as messages, while the trailing extensions only forward to the object.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.entity.uielement.ComposeUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiAutomatorUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiElement
import ai.tellavo.recordercore.models.entity.uielement.ViewUiElement
import ai.tellavo.recordercore.models.entity.uielement.WebUiElement
import com.atiurin.ultron.log.UltronLog

/**
 * Утилиты для отладки и анализа гибридного UI дерева
 */
object HybridTreeDebugUtils {
    
    /**
     * Выводит гибридное дерево в лог
     */
    fun printUiTree(tree: UiElement, tag: String = "UiTree") {
        // The whole tree is built into one string first, so it is logged as a single entry.
        UltronLog.info("$tag:\n${buildTreeString(tree)}")
    }
    
    /**
     * Строит строковое представление дерева
     */
    fun buildTreeString(tree: UiElement, indent: String = ""): String {
        val builder = StringBuilder()
        val typeIndicator = tree.typeIndicator()
        // A line begins with the marker and name, for example "├─ [V] Button", and flags are
        // appended after it.
        builder.append("$indent├─ $typeIndicator ${tree.treeName}")
        
        // Size is shown only for View elements, and only when their bounds are non-null.
        if (tree is ViewUiElement) {
            tree.node.bounds?.let { bounds ->
                builder.append(" (${bounds.width}x${bounds.height})")
            }
        }
        
        if (tree.isClickable) builder.append(" [CLICKABLE]")
        if (!tree.isEnabled) builder.append(" [DISABLED]")
        if (!tree.isVisible) builder.append(" [HIDDEN]")
        
        // Добавляем информацию о ресурсах
        when (tree) {
            is ComposeUiElement -> tree.node.testTag?.let { builder.append(" tag:$it") }
            is ViewUiElement -> tree.node.resourceId?.let { builder.append(" id:$it") }
            is UiAutomatorUiElement -> tree.node.packageName?.let { builder.append(" pkg:$it") }
            is WebUiElement -> tree.node.packageName?.let { builder.append(" package:$it") }
        }
        
        builder.append("\n")
        
        // Children follow their parent's line in order, each adding "│  " to the indent, so a node
        // two levels below the root carries that prefix twice.
        tree.children.forEach { child ->
            builder.append(buildTreeString(child, "$indent│  "))
        }
        
        return builder.toString()
    }
    
    /**
     * Анализирует гибридное дерево и возвращает статистику
     */
    fun analyzeUiTree(tree: UiElement): UiTreeAnalysis {
        // Descendants are collected once, and every count below filters this same list.
        val allElements = tree.getAllDescendants()
        
        val viewElements = allElements.filterIsInstance<ViewUiElement>()
        val composeElements = allElements.filterIsInstance<ComposeUiElement>()
        val uiautomatorElements = allElements.filterIsInstance<UiAutomatorUiElement>()
        
        val clickableElements = allElements.filter { it.isClickable }
        val textElements = allElements.filter { !it.text.isNullOrBlank() }
        
        // Test tags are counted only among Compose elements and resource ids only among View
        // elements, and a blank value counts as missing.
        val elementsWithTestTag = composeElements.filter { !it.node.testTag.isNullOrBlank() }
        val elementsWithResourceId = viewElements.filter { !it.node.resourceId.isNullOrBlank() }
        
        val maxDepth = calculateMaxDepth(tree)
        // This uses the same rule as findInteractiveElements and keeps the elements themselves,
        // not a count.
        val interactiveElements = allElements.filter { element ->
            element.isClickable || 
            !element.text.isNullOrBlank()
        }
        
        return UiTreeAnalysis(
            totalElements = allElements.size,
            viewElements = viewElements.size,
            composeElements = composeElements.size,
            uiautomatorElements = uiautomatorElements.size,
            clickableElements = clickableElements.size,
            textElements = textElements.size,
            elementsWithTestTag = elementsWithTestTag.size,
            elementsWithResourceId = elementsWithResourceId.size,
            maxDepth = maxDepth,
            interactiveElements = interactiveElements
        )
    }
    
    /**
     * Вычисляет максимальную глубину дерева
     */
    private fun calculateMaxDepth(tree: UiElement): Int {
        // A leaf counts as 1, so depth counts nodes on the longest path: a root with one leaf
        // child gives 2.
        if (tree.children.isEmpty()) return 1
        return 1 + tree.children.maxOf { calculateMaxDepth(it) }
    }
    
    /**
     * Находит интерактивные элементы (кликабельные + с текстом)
     */
    fun findInteractiveElements(tree: UiElement): List<UiElement> {
        return tree.getAllDescendants().filter { element ->
            element.isClickable || 
            !element.text.isNullOrBlank()
        }
    }
    
    /**
     * Проверяет целостность дерева (родительские связи, уровни)
     */
    fun validateTreeIntegrity(tree: UiElement): List<String> {
        val issues = mutableListOf<String>()
        
        // Each child is checked against its parent, so the root's own parent, level and UID are
        // never checked.
        fun validateElement(element: UiElement, path: String) {
            // Проверяем родительские связи
            element.children.forEachIndexed { index, child ->
                val childPath = "$path[$index]"
                if (child.parent != element) {
                    issues.add("$childPath: Неправильная родительская связь")
                }
                if (child.level != element.level + 1) {
                    issues.add("$childPath: Неправильный уровень вложенности (ожидался ${element.level + 1}, получен ${child.level})")
                }
                if (child.uid.isNullOrBlank()) {
                    issues.add("$childPath: Отсутствует UID")
                }
                // Recursion goes on after a problem, so one call reports every issue, and an empty
                // list means none were found.
                validateElement(child, childPath)
            }
        }
        
        validateElement(tree, "root")
        return issues
    }
}

internal fun UiElement.typeIndicator(): String {
    // As an expression with no else, this when must cover every UiElement subtype, so a new
    // subtype needs a marker here before the code compiles.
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
    // This only forwards to the object, so the result equals calling analyzeUiTree directly.
    return HybridTreeDebugUtils.analyzeUiTree(this)
}

fun UiElement.printToLog(tag: String = "UiTree") {
    // This only forwards to printUiTree with the same tag default.
    HybridTreeDebugUtils.printUiTree(this, tag)
}
