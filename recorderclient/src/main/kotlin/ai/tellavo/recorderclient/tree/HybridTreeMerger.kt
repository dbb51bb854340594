/*
 * Walks a native view tree depth-first and returns a rebuilt copy of it. Nodes whose class name
 * marks a Compose host get a merged child built from a semantics root taken from a per-call pool.
 * WebView content from the accessibility roots is injected into that merged subtree, or replaces
 * the children of a native WebView node. The nested walker updates counters shared with mergeTree,
 * which are reported with the elapsed time as TreeMergeStatistics. Every node in the result is a
 * fresh copy whose parent link points to its new parent.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.api.toUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.TreeMergeStatistics
import ai.tellavo.recordercore.models.entity.UiNodeType

/**
 * Merges native view trees with Compose semantics trees and injects WebView content.
 */
class HybridTreeMerger {

    fun mergeTree(
        viewTree: ApiUiNode,
        composeRootNodes: List<ApiSemanticsNode>,
        appAccessibilityRoots: List<ApiUiNode>? = null
    ): UiTreeMergeResult {
        // The nested processViewElement captures and changes these counters, so they must be
        // locals declared before it; they are read into the statistics only after the walk ends.
        var totalViewElements = 0
        var composeContainers = 0
        var mergedElements = 0
        var totalComposeElements = 0
        // One pool is built per merge call and asked once per Compose container in walk order, so
        // which semantics root a container receives depends on the traversal order below.
        val composeRootPool = ComposeWindowRootPool(composeRootNodes)

        val startTime = System.currentTimeMillis()

        // Handles one view node, recursing into children unless a Compose or matched WebView
        // subtree replaces them, and returns a new copy whose parent is parentNode.
        fun processViewElement(viewNode: ApiUiNode, parentNode: ApiUiNode?): ApiUiNode {
            totalViewElements++
            val isCompose = isComposeContainer(viewNode)
            var composeNode: ApiSemanticsNode? = null
            if (isCompose) {
                // The pool may return null; the node is still counted as a container but its
                // native children are walked as usual.
                composeNode = composeRootPool.takeFor(viewElement = viewNode)
                composeContainers++
            }
            val children = mutableListOf<ApiUiNode>()
            // The merged node becomes the only child of the copied container, so the native host
            // and its Compose content appear as parent and child.
            if (isCompose && composeNode != null) {
                val merged = mergeUiNodeWithCompose(viewNode, composeNode)
                // The accessibility roots are searched again for each Compose container; a null
                // roots list yields an empty list, which skips injection.
                val webViewNodes = appAccessibilityRoots
                    ?.flatMap { it.collectWebViewNodes() }
                    .orEmpty()
                // Injection returns the merged node unchanged when no WebView can be placed.
                val finalMergedNode = if (webViewNodes.isNotEmpty()) {
                    injectWebViewsByBounds(merged, webViewNodes)
                } else {
                    merged
                }
                children.add(finalMergedNode)
                mergedElements++
                totalComposeElements += countComposeElements(composeNode)
            } else if (isWebView(viewNode) && !appAccessibilityRoots.isNullOrEmpty()) {
                val bounds = viewNode.bounds
                val matchedWebView = if (bounds != null) {
                    appAccessibilityRoots.findWebViewByBounds(bounds)
                } else {
                    appAccessibilityRoots.findWebViewNode()
                }
                if (matchedWebView != null) {
                    // The WebView's accessibility children are copied, not shared, and are
                    // reparented to the new copy below.
                    children.addAll(matchedWebView.children.map { it.copy() })
                } else {
                    // No matching WebView: fall back to walking the native children.
                    viewNode.children.forEach { child ->
                        children.add(processViewElement(child, viewNode))
                    }
                }
            } else {
                viewNode.children.forEach { child ->
                    children.add(processViewElement(child, viewNode))
                }
            }

            // The original node is not changed; the copy has to exist before the children can
            // point at it.
            val newViewElement = viewNode.copy(children = children)
            newViewElement.parent = parentNode
            children.forEach { it.parent = newViewElement }
            return newViewElement
        }

        // The root gets a null parent.
        val finalRoot = processViewElement(viewTree, null)
        val endTime = System.currentTimeMillis()

        // processingTimeMs is wall-clock time, so it can include any delay inside the pool or the
        // WebView searches.
        val stats = TreeMergeStatistics(
            totalViewElements = totalViewElements,
            totalComposeElements = totalComposeElements,
            mergedElements = mergedElements,
            composeContainers = composeContainers,
            processingTimeMs = endTime - startTime
        )

        return UiTreeMergeResult(finalRoot, stats)
    }

    private fun isComposeContainer(viewNode: ApiUiNode): Boolean {
        // A node without a class name is never treated as a Compose container.
        val className = viewNode.className ?: return false
        return className.contains("ComposeView") ||
                className.contains("AndroidComposeView")
    }

    private fun isWebView(viewNode: ApiUiNode): Boolean {
        val className = viewNode.className
        // Substring match: any class name containing WebView counts, and a null class name gives
        // false.
        return className?.contains("WebView") == true
    }

    /**
     * Replaces the children of the Compose node whose bounds contain each WebView
     * with that WebView's accessibility children.
     */
    private fun injectWebViewsByBounds(composeRoot: ApiUiNode, webViewNodes: List<ApiUiNode>): ApiUiNode {
        // Maps WebView bounds to copies of its children; WebViews without bounds are dropped, and
        // with toMap a later WebView with equal bounds replaces an earlier one.
        val injections = webViewNodes.mapNotNull { webView ->
            val bounds = webView.bounds ?: return@mapNotNull null
            bounds to webView.children.map { it.copy() }
        }.toMap()

        if (injections.isEmpty()) {
            return composeRoot
        }

        // Re-keys each entry by the bounds of the Compose node that contains the WebView; if two
        // WebViews resolve to the same target bounds, the later one wins.
        val injectBounds = injections.entries.mapNotNull { (webViewBounds, children) ->
            val target = composeRoot.findNodeContainingBounds(webViewBounds)
                ?: return@mapNotNull null
            val targetBounds = target.bounds ?: return@mapNotNull null
            targetBounds to children
        }.toMap()

        // The input node itself is returned when no target was found.
        if (injectBounds.isEmpty()) {
            return composeRoot
        }

        return injectRecursive(injectBounds, composeRoot)
    }

    /**
     * Recursively injects children based on bounds matching.
     */
    private fun injectRecursive(
        injections: Map<Bounds, List<ApiUiNode>>,
        node: ApiUiNode
    ): ApiUiNode {
        // The first node on a path whose bounds are a map key has its whole child list replaced
        // and its subtree is not searched further. So if a parent and child share bounds, only the
        // parent is changed.
        val bounds = node.bounds
        val children = when {
            bounds != null && injections.containsKey(bounds) -> {
                // Found the target container - replace its children
                injections[bounds]!!
            }
            else -> {
                // Recursively process children
                node.children.map { child -> injectRecursive(injections, child) }
            }
        }

        val newNode = node.copy(children = children)
        // Injected and rebuilt children both get the new node as parent.
        children.forEach { it.parent = newNode }
        return newNode
    }

    /**
     * Keeps the view node's own fields, such as class and bounds, sets the type to Compose, and
     * takes text, descriptions, tag, dimensions and semantics from the semantics node. The
     * children are the converted semantics children, and the native children are discarded.
     */
    fun mergeUiNodeWithCompose(uiNode: ApiUiNode, composeNode: ApiSemanticsNode): ApiUiNode {
        return uiNode.copy(
            type = UiNodeType.Compose,
            text = composeNode.text,
            contentDesc = composeNode.contentDesc,
            editableText = composeNode.editableText,
            testTag = composeNode.testTag,
            children = composeNode.children.map { it.toUiNode() },
            dimensions = composeNode.dimensions,
            semanticsProperties = composeNode.semanticsProperties
        )
    }
}
