package ai.tellavo.recorderclient.tree

import ai.tellavo.recorderclient.ui.resumedActivity
import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.Dimensions
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry

/**
 * The Compose roots (one per `AndroidComposeView`) of the app's shown windows, in window order.
 * Main thread only.
 */
internal fun composeRootViews(): List<ViewRootForTest> {
    val windows = runCatching { WindowInspector.getGlobalWindowViews() }.getOrDefault(emptyList())
        .ifEmpty { listOfNotNull(resumedActivity?.window?.decorView) }
    val roots = mutableListOf<ViewRootForTest>()
    fun visit(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) repeat(view.childCount) { visit(view.getChildAt(it)) }
    }
    windows.filter { it.isAttachedToWindow && it.isShown }.forEach(::visit)
    return roots
}

/** The root semantics node of [root]: every node when [useUnmergedTree], else nodes merged as accessibility sees them. */
internal fun semanticsRoot(root: ViewRootForTest, useUnmergedTree: Boolean): SemanticsNode =
    if (useUnmergedTree) root.semanticsOwner.unmergedRootSemanticsNode else root.semanticsOwner.rootSemanticsNode

/** Runs [block] on the main thread and gives its result. */
internal fun <T> onMainThread(block: () -> T): T {
    var result: Result<T>? = null
    InstrumentationRegistry.getInstrumentation().runOnMainSync { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** The Compose semantics trees of the app's windows, read on the main thread, with screen bounds. */
fun getComposeTreeWithHierarchy(useUnmergedTree: Boolean): List<ApiSemanticsNode> = onMainThread {
    composeRootViews().map { root ->
        val onScreen = IntArray(2).also { root.view.getLocationOnScreen(it) }
        val inWindow = IntArray(2).also { root.view.getLocationInWindow(it) }
        semanticsRoot(root, useUnmergedTree).toApiSemanticsNode(
            (onScreen[0] - inWindow[0]).toFloat(),
            (onScreen[1] - inWindow[1]).toFloat(),
        )
    }
}

private fun SemanticsNode.toApiSemanticsNode(windowLeft: Float, windowTop: Float): ApiSemanticsNode {
    val rect = boundsInWindow
    return ApiSemanticsNode(
        testTag = config.getOrNull(SemanticsProperties.TestTag),
        text = config.getOrNull(SemanticsProperties.Text)?.map { it.text },
        contentDesc = config.getOrNull(SemanticsProperties.ContentDescription),
        editableText = config.getOrNull(SemanticsProperties.EditableText)?.text,
        bounds = Bounds(
            top = rect.top + windowTop,
            bottom = rect.bottom + windowTop,
            left = rect.left + windowLeft,
            right = rect.right + windowLeft,
        ),
        dimensions = Dimensions(size.width.toFloat(), size.height.toFloat()),
        semanticsProperties = config.associate { (key, value) -> key.name to describe(value) },
        children = children.map { it.toApiSemanticsNode(windowLeft, windowTop) },
    )
}

/** A property value as stable text: actions by label only, since their lambdas differ at each composition. */
private fun describe(value: Any?): String = when (value) {
    is AccessibilityAction<*> -> value.label.orEmpty()
    is Function<*> -> ""
    is AnnotatedString -> value.text
    is List<*> -> value.joinToString(", ") { describe(it) }
    else -> value.toString()
}
