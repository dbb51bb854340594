/*
 * Searches ApiUiNode trees for nodes whose className contains "WebView". It can return the first
 * such node in depth-first order, the first one whose bounds match within a tolerance, or all of
 * them. It also finds the smallest node whose bounds enclose a target rectangle. Every search
 * recurses through children, and the list overloads scan the roots in order.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds

internal fun ApiUiNode.containsWebView(): Boolean =
    className?.contains("WebView") == true || children.any { it.containsWebView() }

/**
 * Once a child's subtree is found to hold a WebView, the search runs again on that child to return
 * the node, so the winning subtree is traversed twice.
 */
internal fun ApiUiNode.findWebViewNode(): ApiUiNode? =
    when {
        className?.contains("WebView") == true -> this
        else -> children.firstOrNull { it.findWebViewNode() != null }?.findWebViewNode()
    }

internal fun List<ApiUiNode>.findWebViewNode(): ApiUiNode? =
    firstOrNull { it.findWebViewNode() != null }?.findWebViewNode()

/**
 * Every edge must differ by strictly less than tolerance. With the default 1, edges 10.0 and 10.9
 * match, but 10.0 and 11.0 do not.
 */
private fun Bounds.approximatelyEquals(other: Bounds, tolerance: Float = 1f): Boolean {
    return kotlin.math.abs(left - other.left) < tolerance && kotlin.math.abs(top - other.top) < tolerance && kotlin.math.abs(right - other.right) < tolerance && kotlin.math.abs(bottom - other.bottom) < tolerance
}

/**
 * A WebView with null or differing bounds is skipped, and the search continues into its children.
 */
private fun ApiUiNode.findWebViewByBounds(targetBounds: Bounds): ApiUiNode? = when {
    className?.contains("WebView") == true && bounds?.approximatelyEquals(targetBounds) == true -> this
    else -> children.firstOrNull { it.findWebViewByBounds(targetBounds) != null }?.findWebViewByBounds(targetBounds)
}

internal fun List<ApiUiNode>.findWebViewByBounds(targetBounds: Bounds): ApiUiNode? =
    firstOrNull { it.findWebViewByBounds(targetBounds) != null }?.findWebViewByBounds(targetBounds)

/**
 * The result is in pre-order, so each node precedes its descendants.
 */
internal fun ApiUiNode.collectWebViewNodes(): List<ApiUiNode> {
    val result = mutableListOf<ApiUiNode>()
    if (className?.contains("WebView") == true) {
        result.add(this)
    }
    children.forEach { child ->
        result.addAll(child.collectWebViewNodes())
    }
    return result
}

/**
 * Edges are inclusive, so equal bounds contain each other.
 */
private fun Bounds.contains(other: Bounds): Boolean =
    left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

private fun Bounds.area(): Float = width * height

internal fun ApiUiNode.findNodeContainingBounds(target: Bounds): ApiUiNode? {
    // A node without bounds yields null, which hides its whole subtree.
    val selfBounds = bounds ?: return null

    val selfContainsTarget = selfBounds.contains(target)
    val childCandidate = children
        .mapNotNull { it.findNodeContainingBounds(target) }
        .minByOrNull { it.bounds?.area() ?: Float.MAX_VALUE }

    // A strictly smaller child result wins even when this node does not contain the target. For
    // example, self area 100 and child area 40 returns the child. Otherwise the method returns
    // this node if it contains the target, else the possibly null child.
    if (childCandidate != null && childCandidate.bounds?.area()?.let { childArea -> childArea < selfBounds.area() } == true) {
        return childCandidate
    }
    return if (selfContainsTarget) this else childCandidate
}
