/*
 * Reads the UI through UiAutomation accessibility roots and converts each AccessibilityNodeInfo
 * subtree into an ApiUiNode tree. buildAllWindowTrees first gathers roots from the active window
 * and from the window lists, dedupes them by package and bounds, and orders them. If that yields
 * nothing, it falls back to one active-window root with retries, then the first window with a
 * root. State in the companion object is shared by every instance: the failure reason, the windows
 * count, whether the interactive-windows flag was applied, and the failure timestamp. A dead
 * connection or an empty window list sets that timestamp and clears the flag. Later calls then
 * return empty during a grace period and re-apply the flag afterwards.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Instrumentation
import android.graphics.Rect
import android.os.Build
import android.os.DeadObjectException
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.platform.app.InstrumentationRegistry
import com.atiurin.ultron.log.UltronLog

/**
 * Six attempts with 150 ms between them mean at most five sleeps, 750 ms of waiting per fallback
 * call.
 */
private const val ROOT_RETRY_DELAY_MS = 150L
private const val ROOT_MAX_RETRIES = 6
/**
 * Calls within 2000 ms of the recorded failure return an empty list at once.
 */
private const val RECOVERY_GRACE_PERIOD_MS = 2000L
/**
 * Interval between serviceInfo checks while UiAutomation has not come back.
 */
private const val RECOVERY_CHECK_INTERVAL_MS = 500L

/**
 * Builds UI trees from the AccessibilityNodeInfo roots of the accessibility windows.
 */
class UiAutomatorTreeBuilder(
    private val maxDepth: Int = 50,
) {

    /**
     * Fetched from the registry on every access instead of being cached.
     */
    private val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    /**
     * Builds one tree per accessibility window (app, input_method, system UI, etc.).
     * Sets FLAG_RETRIEVE_INTERACTIVE_WINDOWS and then collects roots from
     * rootInActiveWindow and the window lists; falls back to the active window's root.
     */
    fun buildAllWindowTrees(): List<ApiUiNode> {
        val now = System.currentTimeMillis()
        // Grace period: DeadObjectException handler sets lastFailureTimeMs to now
        if (lastFailureTimeMs > 0) {
            val elapsed = now - lastFailureTimeMs
            if (elapsed < RECOVERY_GRACE_PERIOD_MS) {
                UltronLog.debug("UiAutomatorTreeBuilder: skipping — UiAutomation in recovery grace period (${elapsed}ms / ${RECOVERY_GRACE_PERIOD_MS}ms)")
                return emptyList()
            }
            // Grace period expired — only resume once UiAutomation returns a serviceInfo.
            val serviceInfo = try {
                instrumentation.uiAutomation.serviceInfo
            } catch (_: Exception) { null }
            if (serviceInfo == null) {
                // Shifts the timestamp so the next check happens 500 ms later: with now = 10000 it
                // becomes 8500, so a call at 10400 sees 1900 ms and skips, while one at 10500 sees
                // 2000 ms and checks again.
                lastFailureTimeMs = now - RECOVERY_GRACE_PERIOD_MS + RECOVERY_CHECK_INTERVAL_MS
                UltronLog.debug("UiAutomatorTreeBuilder: UiAutomation still reconnecting (serviceInfo null), will retry in 500ms")
                return emptyList()
            }
            // The timestamp is not cleared here; it returns to 0 only after a build produces
            // roots.
            UltronLog.info("UiAutomatorTreeBuilder: UiAutomation reconnected (serviceInfo available), resuming tree build")
        }
        return try {
            // Must come before collecting windows, because the window lists depend on this flag;
            // it does nothing once the flag is marked set.
            ensureInteractiveWindowsFlag(instrumentation)
            val targetPackage = try {
                // If the package cannot be read, null is passed on for ordering.
                instrumentation.targetContext?.packageName
            } catch (_: Exception) { null }
            val roots = buildRootsFromAllWindows(targetPackage)
            if (roots.isNotEmpty()) {
                clearLastFailureReason()
                lastFailureTimeMs = 0L
                UltronLog.info("UiAutomatorTreeBuilder: built ${roots.size} window root(s) via accessibility path: ${roots.joinToString(prefix = "[", postfix = "]") { it.packageName ?: "?" }}")
                roots
            } else {
                // Fallback: active window's root only (e.g. when FLAG is not honored or window list empty)
                val fallbackRoot = buildTreeFromAccessibilityRoot()
                if (fallbackRoot != null) {
                    clearLastFailureReason()
                    lastFailureTimeMs = 0L
                    UltronLog.info("UiAutomatorTreeBuilder: built 1 window root via fallback (rootInActiveWindow): ${fallbackRoot.packageName ?: "?"}")
                    listOf(fallbackRoot)
                } else {
                    emptyList()
                }
            }
        } catch (e: DeadObjectException) {
            lastFailureTimeMs = System.currentTimeMillis()
            synchronized(initLock) { interactiveWindowsFlagSet = false }
            UltronLog.warn("UiAutomatorTreeBuilder: DeadObjectException — UiAutomation dead, entering recovery grace period")
            emptyList()
        } catch (e: Exception) {
            UltronLog.error("UiAutomatorTreeBuilder failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Builds one tree per collected accessibility root, deduplicated by package and root
     * bounds, and returns them ordered with the target app first.
     */
    private fun buildRootsFromAllWindows(targetPackage: String?): List<ApiUiNode> {
        val roots = collectAccessibilityWindows()
        if (roots.isEmpty()) {
            // No roots from any source may mean the flag is no longer in effect, so the next call
            // re-applies it.
            synchronized(initLock) { interactiveWindowsFlagSet = false }
            UltronLog.debug("UiAutomatorTreeBuilder: no accessibility roots from any source")
            return emptyList()
        }

        // Insertion order is kept and the first entry for a key wins. The same window often shows
        // up from several sources, and rootInActiveWindow is added first, then
        // windowsOnAllDisplays, then windows.
        val byBounds = linkedMapOf<String, ApiUiNode>()
        var skipped = 0
        for ((source, root) in roots) {
            val node = try {
                buildTreeFromAccessibilityNodeInfo(root, 0)
            } catch (e: DeadObjectException) {
                throw e
            } catch (e: Exception) {
                skipped++
                UltronLog.debug("UiAutomatorTreeBuilder: buildTree failed for window ($source): ${e.message}")
                null
            }
            // A null node comes from the depth limit or from a failure inside the conversion.
            if (node == null) {
                skipped++
                continue
            }
            // Key is package plus the four bound edges; for example a root of package app spanning
            // 0,0 to 1080,2400 gives app|0.0,0.0,1080.0,2400.0, and a missing package shows as ?.
            val key = "${node.packageName ?: "?"}|${node.bounds?.left},${node.bounds?.top},${node.bounds?.right},${node.bounds?.bottom}"
            if (!byBounds.containsKey(key)) {
                byBounds[key] = node
                UltronLog.debug("UiAutomatorTreeBuilder: added root from $source: pkg=${node.packageName} bounds=${node.bounds}")
            }
        }
        val list = byBounds.values.toList()
        if (list.isEmpty()) {
            // The reason is set only when every source failed; clearing it on success is left to
            // the caller.
            lastFailureReason = "all ${roots.size} window source(s) yielded null root or build failure"
        } else if (skipped > 0) {
            UltronLog.debug("UiAutomatorTreeBuilder: ${list.size} unique root(s) built from ${roots.size} window source(s) ($skipped skipped)")
        }
        return orderAppFirst(list, targetPackage)
    }

    /**
     * Picks up accessibility roots from every API-appropriate source. Each entry is tagged
     * with the source label so logs can tell which path actually returned the window.
     */
    private fun collectAccessibilityWindows(): List<Pair<String, AccessibilityNodeInfo>> {
        // The order of the sources below sets which duplicate survives in
        // buildRootsFromAllWindows.
        val out = mutableListOf<Pair<String, AccessibilityNodeInfo>>()

        // 1) rootInActiveWindow — canonical single-window source, all APIs.
        try {
            val active = instrumentation.uiAutomation.rootInActiveWindow
            if (active != null) {
                out.add("rootInActiveWindow" to active)
                UltronLog.debug("UiAutomatorTreeBuilder: rootInActiveWindow pkg=${active.packageName} class=${active.className}")
            } else {
                UltronLog.debug("UiAutomatorTreeBuilder: rootInActiveWindow returned null")
            }
        } catch (e: DeadObjectException) {
            throw e
        } catch (e: Exception) {
            UltronLog.debug("UiAutomatorTreeBuilder: rootInActiveWindow threw ${e::class.simpleName}: ${e.message}")
        }

        // 2) Per-display windows (API 30+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val all = instrumentation.uiAutomation.windowsOnAllDisplays
                // SparseArray is read by index, with the display id as key.
                for (i in 0 until all.size()) {
                    val displayId = all.keyAt(i)
                    val displayWindows = all.valueAt(i)
                    if (displayWindows == null) continue
                    UltronLog.debug("UiAutomatorTreeBuilder: windowsOnAllDisplays display=$displayId count=${displayWindows.size}")
                    for (window in displayWindows) {
                        collectFromWindow(window, "windowsOnAllDisplays[$displayId]", out)
                    }
                }
            } catch (e: DeadObjectException) {
                throw e
            } catch (e: Exception) {
                UltronLog.debug("UiAutomatorTreeBuilder: windowsOnAllDisplays threw ${e::class.simpleName}: ${e.message}")
            }
        }

        // 3) Plain windows list.
        try {
            val windows = instrumentation.uiAutomation.windows
            if (windows != null) {
                // Kept for the failure message written by the fallback path.
                lastWindowsCount = windows.size
                UltronLog.debug("UiAutomatorTreeBuilder: windows count=${windows.size}")
                for (window in windows) {
                    collectFromWindow(window, "windows", out)
                }
            } else {
                lastWindowsCount = 0
                UltronLog.debug("UiAutomatorTreeBuilder: windows returned null")
            }
        } catch (e: DeadObjectException) {
            throw e
        } catch (e: Exception) {
            UltronLog.debug("UiAutomatorTreeBuilder: windows threw ${e::class.simpleName}: ${e.message}")
        }

        return out
    }

    /**
     * Unpacks a single AccessibilityWindowInfo into the accumulator. Type and title are
     * logged for observability.
     */
    private fun collectFromWindow(
        window: AccessibilityWindowInfo,
        source: String,
        out: MutableList<Pair<String, AccessibilityNodeInfo>>,
    ) {
        // A window whose root cannot be read is logged and left out.
        val root = try {
            window.root
        } catch (e: DeadObjectException) {
            throw e
        } catch (e: Exception) {
            UltronLog.debug("UiAutomatorTreeBuilder: $source window.root threw ${e::class.simpleName}: ${e.message}")
            null
        }
        val typeName = windowTypeName(window.type)
        // AccessibilityWindowInfo.getTitle needs API 24.
        val title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) window.title?.toString() else null
        UltronLog.debug("UiAutomatorTreeBuilder: $source window id=${window.id} type=$typeName title=$title focused=${window.isFocused} active=${window.isActive} hasRoot=${root != null}")
        if (root != null) out.add(source to root)
    }

    /**
     * Types not listed appear with their raw number.
     */
    private fun windowTypeName(type: Int): String = when (type) {
        AccessibilityWindowInfo.TYPE_APPLICATION -> "APPLICATION"
        AccessibilityWindowInfo.TYPE_INPUT_METHOD -> "INPUT_METHOD"
        AccessibilityWindowInfo.TYPE_SYSTEM -> "SYSTEM"
        AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> "ACCESSIBILITY_OVERLAY"
        AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> "SPLIT_SCREEN_DIVIDER"
        else -> "UNKNOWN($type)"
    }

    private fun orderAppFirst(roots: List<ApiUiNode>, targetPackage: String?): List<ApiUiNode> =
        orderRootsAppFirst(roots, targetPackage)

    /**
     * Builds the tree from the active window's accessibility root.
     * Retries getRootInActiveWindow() with a delay, and falls back to getWindows()
     * when it yields no root.
     */
    private fun buildTreeFromAccessibilityRoot(): ApiUiNode? {
        return try {
            // The window scan runs whenever the retries give null, including after a
            // DeadObjectException in the retries.
            val root = getAccessibilityRootWithRetries()
                ?: getRootFromWindows()

            if (root == null) {
                // The message assumes the retry count of six.
                lastFailureReason = "rootInActiveWindow null after 6 attempts; getWindows() returned $lastWindowsCount window(s)"
                UltronLog.debug("UiAutomatorTreeBuilder: no accessibility root (rootInActiveWindow and getWindows both failed)")
                return null
            }

            buildTreeFromAccessibilityNodeInfo(root, 0)
        } catch (e: DeadObjectException) {
            lastFailureReason = "DeadObjectException (UiAutomation connection dead)"
            lastFailureTimeMs = System.currentTimeMillis()
            synchronized(initLock) { interactiveWindowsFlagSet = false }
            UltronLog.warn("UiAutomatorTreeBuilder.buildTreeFromAccessibilityRoot: DeadObjectException")
            null
        } catch (e: Exception) {
            lastFailureReason = "Exception: ${e.message}"
            UltronLog.debug("UiAutomatorTreeBuilder.buildTreeFromAccessibilityRoot failed: ${e.message}")
            null
        }
    }

    /**
     * Tries getRootInActiveWindow up to 6 times with 150ms delay between attempts.
     */
    private fun getAccessibilityRootWithRetries(): AccessibilityNodeInfo? {
        // The return inside the inline repeat lambda leaves the whole function with the first
        // non-null root.
        repeat(ROOT_MAX_RETRIES) { attempt ->
            try {
                val root = instrumentation.uiAutomation.rootInActiveWindow
                if (root != null) return root
            } catch (e: DeadObjectException) {
                lastFailureReason = "DeadObjectException (UiAutomation connection dead)"
                lastFailureTimeMs = System.currentTimeMillis()
                synchronized(initLock) { interactiveWindowsFlagSet = false }
                UltronLog.warn("UiAutomatorTreeBuilder: DeadObjectException on rootInActiveWindow attempt ${attempt + 1}")
                return null
            } catch (e: Exception) {
                UltronLog.debug("UiAutomatorTreeBuilder: rootInActiveWindow attempt ${attempt + 1} failed: ${e.message}")
            }
            // No sleep after the last attempt.
            if (attempt < ROOT_MAX_RETRIES - 1) Thread.sleep(ROOT_RETRY_DELAY_MS)
        }
        UltronLog.debug("UiAutomatorTreeBuilder: getRootInActiveWindow() returned null after 6 attempts")
        return null
    }

    /**
     * Fallback: uses getWindows() to find a root when rootInActiveWindow is unavailable.
     * Returns the root from the first window that has one.
     */
    private fun getRootFromWindows(): AccessibilityNodeInfo? {
        // Reset first, so a thrown exception leaves the count at 0 rather than a stale value.
        lastWindowsCount = 0
        return try {
            // A null window list is treated as empty.
            val windows = instrumentation.uiAutomation.windows ?: emptyList()
            lastWindowsCount = windows.size
            UltronLog.debug("UiAutomatorTreeBuilder: getWindows() returned ${windows.size} window(s)")

            // No windows: reset the init flag so the next build re-applies serviceInfo.flags,
            // and start the grace period so subsequent polls skip.
            if (windows.isEmpty()) {
                // Starts the grace period so following buildAllWindowTrees calls skip for 2000 ms,
                // and marks the flag for re-application.
                synchronized(initLock) {
                    interactiveWindowsFlagSet = false
                    lastFailureTimeMs = System.currentTimeMillis()
                }
            }

            // The sequence is lazy, so window.root is requested only until the first window
            // returns a non-null root.
            windows.asSequence()
                .mapNotNull { window -> window.root }
                .firstOrNull()
        } catch (e: DeadObjectException) {
            lastFailureReason = "DeadObjectException (UiAutomation connection dead)"
            lastFailureTimeMs = System.currentTimeMillis()
            synchronized(initLock) { interactiveWindowsFlagSet = false }
            UltronLog.warn("UiAutomatorTreeBuilder.getRootFromWindows: DeadObjectException")
            null
        } catch (e: Exception) {
            lastFailureReason = "getWindows() failed: ${e.message}"
            UltronLog.debug("UiAutomatorTreeBuilder.getRootFromWindows failed: ${e.message}")
            null
        }
    }

    /** Converts an AccessibilityNodeInfo into our ApiUiNode model. */
    private fun buildTreeFromAccessibilityNodeInfo(
        info: AccessibilityNodeInfo,
        depth: Int,
    ): ApiUiNode? {
        // The root is depth 0, so with the default of 50 nodes at depth 50 or deeper are dropped
        // with their subtrees.
        if (depth >= maxDepth) return null

        return try {
            val bounds = info.let {
                val rect = Rect()
                it.getBoundsInScreen(rect)
                rect.toBounds()
            }

            // Only the first 200 children are read; any beyond that are ignored.
            val childCount = info.childCount.coerceAtMost(200)
            @Suppress("DEPRECATION")
            val children = (0 until childCount).mapNotNull { i ->
                info.getChild(i)?.let { child ->
                    buildTreeFromAccessibilityNodeInfo(child, depth + 1)
                }
            }

            // Blank text, description, class and resource id become null; text and description are
            // wrapped in one-element lists.
            ApiUiNode(
                type = UiNodeType.UiAutomator,
                text = info.text?.toString()?.takeIf { it.isNotBlank() }?.let { listOf(it) },
                contentDesc = info.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { listOf(it) },
                className = info.className?.toString()?.takeIf { it.isNotBlank() },
                resourceId = info.viewIdResourceName?.takeIf { it.isNotBlank() },
                packageName = info.packageName?.toString(),
                bounds = bounds,
                isClickable = info.isClickable,
                isEnabled = info.isEnabled,
                isVisible = info.isVisibleToUser,
                children = children,
            ).also { parent ->
                children.forEach { it.parent = parent }
            }
        } catch (e: Exception) {
            // A failure drops only this node's subtree; the parent keeps its other children.
            UltronLog.debug("UiAutomatorTreeBuilder.buildTreeFromAccessibilityNodeInfo failed at depth $depth: ${e.message}")
            null
        }
    }

    /**
     * Converts the integer screen rectangle to float bounds, edge by edge.
     */
    private fun Rect.toBounds(): Bounds =
        Bounds(
            top = top.toFloat(),
            bottom = bottom.toFloat(),
            left = left.toFloat(),
            right = right.toFloat(),
        )

    /**
     * These fields are static, so every builder instance shares the recovery state and the flag
     * marker.
     */
    companion object {
        /** Cleared on a successful tree build; set to the reason when no root could be built. */
        @Volatile
        var lastFailureReason: String? = null
            private set

        fun clearLastFailureReason() {
            lastFailureReason = null
        }

        /** Tracks whether we already set FLAG_RETRIEVE_INTERACTIVE_WINDOWS on UiAutomation. */
        @Volatile
        private var interactiveWindowsFlagSet = false

        /** Diagnostic: how many windows getWindows() last returned. */
        @Volatile
        private var lastWindowsCount: Int = -1

        /**
         * Timestamp (epoch ms) of the last UiAutomation failure (DeadObjectException or getWindows()=0).
         * Subsequent buildAllWindowTrees() calls within RECOVERY_GRACE_PERIOD_MS skip immediately;
         * after that, building resumes only once serviceInfo != null.
         */
        @Volatile
        private var lastFailureTimeMs = 0L

        /** Guards interactiveWindowsFlagSet and the serviceInfo update. */
        private val initLock = Any()

        /** Sets FLAG_RETRIEVE_INTERACTIVE_WINDOWS so getWindows() / multi-window accessibility capture work; skipped while already set. */
        fun ensureInteractiveWindowsFlag(instrumentation: Instrumentation) {
            // The volatile read lets callers skip the lock once the flag has been applied.
            if (interactiveWindowsFlagSet) return // fast path: already set, no lock needed

            synchronized(initLock) {
                // Another thread may have applied the flag while this one waited for the lock.
                if (interactiveWindowsFlagSet) return // double-check after acquiring lock
                try {
                    val uiAutomation = instrumentation.uiAutomation
                    // With no serviceInfo the flag stays unmarked, so the next call tries again.
                    val info = uiAutomation.serviceInfo ?: return
                    // The OR keeps the flags already set on the service.
                    info.flags = info.flags or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                    // The modified info is written back through the setter so UiAutomation applies
                    // it.
                    uiAutomation.serviceInfo = info
                    interactiveWindowsFlagSet = true
                    UltronLog.debug("UiAutomatorTreeBuilder: set FLAG_RETRIEVE_INTERACTIVE_WINDOWS on UiAutomation")
                } catch (e: Exception) {
                    UltronLog.debug("UiAutomatorTreeBuilder: could not set FLAG_RETRIEVE_INTERACTIVE_WINDOWS: ${e.message}")
                    // Don't set flag — retry on next call
                }
            }
        }
    }
}
