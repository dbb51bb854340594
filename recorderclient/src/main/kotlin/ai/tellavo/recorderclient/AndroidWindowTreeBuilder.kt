package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.tree.foldToNativeUiNode
import ai.tellavo.recorderclient.tree.selectDistinctWindowRoots
import ai.tellavo.recorderclient.ui.resumedActivity
import ai.tellavo.recordercore.models.api.ApiUiNode
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inspector.WindowInspector

/**
 * Builds the Android native tree from the active app windows instead of only
 * walking the root passed by Espresso.
 *
 * Popups can live in separate app-owned windows that are not parented under the
 * active activity's decor view. The Espresso root is kept as a fallback when no
 * window tree can be built.
 */
class AndroidWindowTreeBuilder(
    private val viewTreeBuilder: ViewTreeBuilder = ViewTreeBuilder(),
) {
    /**
     * Candidates are offered in order: resumed activity decor, discovered app windows, then the
     * Espresso root. Two candidates count as one window when their rootView is the same instance,
     * and only shown views are kept.
     */
    fun buildTree(activeEspressoRoot: View, targetPackage: String): ApiUiNode {
        val activityRoot = resumedActivity?.window?.decorView
        val windowRoots = selectDistinctWindowRoots(
            activityRoot,
            discoverAppWindowRoots(targetPackage),
            activeEspressoRoot,
            View::isShown,
            { left, right -> left.rootView === right.rootView },
        )

        Log.d(TAG, "Building native tree from ${windowRoots.size} window root(s): ${windowRoots.joinToString { root -> root.javaClass.name }}")
        val trees = windowRoots.map { viewTreeBuilder.buildTree(it) }
        // If folding the per-window trees yields null, the Espresso root alone is walked, so a
        // tree is always returned.
        return trees.foldToNativeUiNode() ?: viewTreeBuilder.buildTree(activeEspressoRoot)
    }

    private fun discoverAppWindowRoots(targetPackage: String): List<View> {
        // Global window inspection is only available from API 29; it returns all
        // window roots of the process, including popup windows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        // Any failure from window inspection becomes an empty list, leaving the activity and
        // Espresso roots to supply the tree.
        val globalRoots = runCatching { WindowInspector.getGlobalWindowViews() }
            .onFailure { error ->
                Log.w(TAG, "Failed to inspect application window roots: ${error.message}")
            }
            .getOrElse { emptyList() }

        // Detached roots and windows whose application package differs from targetPackage are
        // dropped.
        return globalRoots
            .filter { root ->
                root.isAttachedToWindow &&
                    root.context.applicationContext.packageName == targetPackage
            }
    }

    private companion object {
        const val TAG = "AndroidWindowTree"
    }
}
