package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.api.contentFingerprint
import ai.tellavo.recordercore.models.api.toUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType

/**
 * What a frame shows: the merged tree, else the Compose roots folded into one tree; the primary
 * accessibility root is the first of [targetPackage], else the first root, else none.
 */
internal fun selectCurrentUiTree(
    merged: ApiUiNode?,
    composeRootNodes: List<ApiSemanticsNode>,
    accessibilityRoots: List<ApiUiNode>,
    targetPackage: String,
): CurrentUiTreeSelection {
    val appRootIndex = accessibilityRoots.indexOfFirst { it.packageName == targetPackage }
    val primaryIndex = when {
        appRootIndex >= 0 -> appRootIndex
        accessibilityRoots.isNotEmpty() -> 0
        else -> null
    }
    return CurrentUiTreeSelection(merged ?: composeRootNodes.map { it.toUiNode() }.foldToNativeUiNode(), primaryIndex)
}

/** The roots of [targetPackage] first, the others after them, each group in its given order. */
internal fun orderRootsAppFirst(roots: List<ApiUiNode>, targetPackage: String?): List<ApiUiNode> =
    if (targetPackage == null) roots else roots.sortedBy { it.packageName != targetPackage }

/**
 * The window roots to walk: the activity root, then the discovered window roots, then the fallback
 * root, keeping the shown ones and the first of those that [sameWindow] calls one window.
 */
internal fun <T : Any> selectDistinctWindowRoots(
    activityRoot: T?,
    windowRoots: List<T>,
    fallbackRoot: T,
    isShown: (T) -> Boolean,
    sameWindow: (T, T) -> Boolean,
): List<T> {
    val selected = mutableListOf<T>()
    for (candidate in listOfNotNull(activityRoot) + windowRoots + fallbackRoot) {
        if (isShown(candidate) && selected.none { sameWindow(it, candidate) }) selected += candidate
    }
    return selected
}

/** One tree of the windows' trees: none, the only one, or a View root (bounds spanning all) holding them. */
internal fun List<ApiUiNode>.foldToNativeUiNode(): ApiUiNode? {
    if (size <= 1) return firstOrNull()
    val bounds = mapNotNull { it.bounds }.reduceOrNull { a, b ->
        Bounds(
            top = minOf(a.top, b.top),
            bottom = maxOf(a.bottom, b.bottom),
            left = minOf(a.left, b.left),
            right = maxOf(a.right, b.right),
        )
    }
    return ApiUiNode(type = UiNodeType.View, bounds = bounds, children = this)
        .also { root -> forEach { it.parent = root } }
}

/**
 * The Compose roots not yet given to a container. A container takes the root with its bounds,
 * else the one overlapping it most, else the first left.
 */
internal class ComposeWindowRootPool(roots: List<ApiSemanticsNode>) {
    private val remaining = roots.toMutableList()

    fun takeFor(viewElement: ApiUiNode): ApiSemanticsNode? {
        val target = viewElement.bounds
        val index = remaining.indexOfFirst { it.bounds == target }.takeIf { it >= 0 }
            ?: target?.let { t ->
                remaining.indices.maxByOrNull { overlap(remaining[it].bounds, t) }
                    ?.takeIf { overlap(remaining[it].bounds, t) > 0f }
            }
            ?: 0.takeIf { remaining.isNotEmpty() }
        return index?.let { remaining.removeAt(it) }
    }

    private fun overlap(a: Bounds?, b: Bounds): Float {
        if (a == null) return 0f
        val width = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val height = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        return if (width > 0f && height > 0f) width * height else 0f
    }
}

/** [node] and every node below it. */
internal fun countComposeElements(node: ApiSemanticsNode): Int = 1 + node.children.sumOf { countComposeElements(it) }

/** Equal for frames that show the same UI: the time, sequence number, screenshot and merge statistics are left out. */
fun ApiUiFrameData.sendFingerprint(): String =
    contentFingerprint(copy(timestamp = 0L, screenshot = null, statistics = null, seq = null))
