package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.models.entity.uielement.ComposeUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiAutomatorUiElement
import ai.tellavo.recordercore.models.entity.uielement.UiElement
import ai.tellavo.recordercore.models.entity.uielement.ViewUiElement
import ai.tellavo.recordercore.models.entity.uielement.WebUiElement
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.atiurin.ultron.log.UltronLog

/**
 * Builds a UiNode tree from an Android View hierarchy.
 *
 * NOTE:
 * Current implementation does NOT record detailed event methods/parameters (click/setText/etc.).
 * It builds a runtime UI tree (UiNode) for Views.
 */
class ViewTreeBuilder {

    /**
     * Builds a complete UI tree from the given view.
     * @param rootView The root view to start from (can be decorView, content view, or activity root view)
     * @param startFromContent If true, attempts to find the android.R.id.content view and start from its first child
     * @return A UiNode representing the view hierarchy
     */
    fun buildTree(rootView: View, startFromContent: Boolean = false): ApiUiNode {
        // If startFromContent is true, try to find the content view
        val actualRoot = if (startFromContent) {
            val contentView = findContentView(rootView)
            if (contentView is ViewGroup) {
                // A content view with no children falls back to rootView, not to the content view
                // itself.
                contentView.children.firstOrNull() ?: rootView
            } else {
                rootView
            }
        } else {
            rootView
        }

        // The class names are collected once for the whole chosen subtree and passed unchanged to
        // every node.
        return buildUiNode(actualRoot, null, 0, resourceOwnerClassNamesInSubtree(actualRoot))
    }

    /**
     * Finds the android.R.id.content view in the hierarchy.
     * This is the root content view that developers typically work with.
     */
    private fun findContentView(rootView: View): View? {
        // Try to find view by id "content" using resources API
        if (rootView.id != View.NO_ID) {
            try {
                // This throws for ids that have no resource entry. The error is ignored so the
                // search goes on into the children.
                val resourceName = rootView.resources.getResourceEntryName(rootView.id)
                if (resourceName == "content") {
                    return rootView
                }
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Recursively search in children
        if (rootView is ViewGroup) {
            // Depth-first in child order, so the first "content" id found wins.
            for (i in 0 until rootView.childCount) {
                val child = rootView.getChildAt(i)
                val found = findContentView(child)
                if (found != null) {
                    return found
                }
            }
        }

        return null
    }

    /**
     * Recursively builds a UiNode from a View.
     */
    @SuppressLint("NewApi")
    private fun buildUiNode(
        view: View,
        parent: ApiUiNode?,
        level: Int,
        relatedClassNames: List<String>,
    ): ApiUiNode {
        // Create children container (forward reference)
        val children = mutableListOf<ApiUiNode>()

        // Extract node properties
        val text = extractText(view)
        val contentDesc = view.contentDescription?.toString()
        // NO_ID is recorded as null rather than -1.
        val viewId = if (view.id != View.NO_ID) view.id else null
        val resourceMetadata = extractResourceMetadata(view, relatedClassNames)
        val resourceId = resourceMetadata.entryName
        val resourceIdPackage = resourceMetadata.packageName
        val className = view.javaClass.name
        val isClickable = view.isClickable
        val isEnabled = view.isEnabled
        // Only VISIBLE counts. INVISIBLE and GONE are both false, and ancestors' visibility is not
        // considered.
        val isVisible = view.visibility == View.VISIBLE
        val bounds = extractBounds(view)

        // Create the UiNode
        val uiNode = ApiUiNode(
            type = UiNodeType.View,
            text = text?.let { listOf(it) },
            contentDesc = contentDesc?.let { listOf(it) },
            bounds = bounds,

            className = className,
            resourceId = resourceId,
            resourceIdPackage = resourceIdPackage,
            viewId = viewId,
            isClickable = isClickable,
            isEnabled = isEnabled,
            isVisible = isVisible,
        )
        uiNode.parent = parent

        // Recursively build children
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                val childNode = buildUiNode(child, uiNode, level + 1, relatedClassNames)
                children.add(childNode)
            }
        }

        // Set children
        uiNode.children = children

        // Child nodes point to this node as parent before its children list is filled in.
        return uiNode
    }

    /**
     * Extracts text from a view.
     */
    private fun extractText(view: View): String? {
        return try {
            when (view) {
                is TextView -> view.text?.toString()
                else -> null // For other view types, we don't have direct text access
            }
        } catch (e: Exception) {
            // Any failure while reading the text leaves the node without text.
            null
        }
    }

    private fun extractResourceMetadata(
        view: View,
        relatedClassNames: List<String>,
    ): ViewResourceMetadata {
        // Views without an id skip the lookup and log no warning.
        if (view.id == View.NO_ID) return ViewResourceMetadata()

        // These are declared outside the try so the catch can log whatever names were resolved
        // before the failure.
        var packageName: String? = null
        var resourceTypeName: String? = null
        var resourceEntryName: String? = null

        return try {
            packageName = view.resources.getResourcePackageName(view.id)
            resourceTypeName = view.resources.getResourceTypeName(view.id)
            resourceEntryName = view.resources.getResourceEntryName(view.id)
            val resolution = AndroidResourceOwnerResolver.resolve(
                packageName = packageName,
                resourceTypeName = resourceTypeName,
                resourceEntryName = resourceEntryName,
                resourceId = view.id,
                candidateClassNames = resourceOwnerClassNames(view),
                relatedClassNames = relatedClassNames,
                matchField = { candidatePackageName, candidateTypeName, candidateEntryName, resourceId ->
                    matchResourceField(
                        context = view.context,
                        packageName = candidatePackageName,
                        resourceTypeName = candidateTypeName,
                        resourceEntryName = candidateEntryName,
                        resourceId = resourceId,
                    )
                },
            )

            resolution.warningReason?.let { reason ->
                logResourceResolutionWarning(
                    view = view,
                    packageName = packageName,
                    resourceTypeName = resourceTypeName,
                    resourceEntryName = resourceEntryName,
                    reason = reason,
                )
            }

            // The entry name is reported only when the resolution allows it. Otherwise both fields
            // stay null, and the package comes from the resolution, not from Resources.
            if (resolution.isSourceAddressable) {
                ViewResourceMetadata(
                    entryName = resourceEntryName,
                    packageName = resolution.packageName,
                )
            } else {
                ViewResourceMetadata()
            }
        } catch (error: Exception) {
            logResourceResolutionWarning(
                view = view,
                packageName = packageName,
                resourceTypeName = resourceTypeName,
                resourceEntryName = resourceEntryName,
                reason = ResourceResolutionWarningReason.RESOURCE_METADATA_UNAVAILABLE,
                error = error,
            )
            ViewResourceMetadata()
        }
    }

    private fun resourceOwnerClassNames(view: View): List<String> {
        val result = mutableListOf<String>()
        var current: Any? = view
        // Walks up the parents until the first parent that is not a View.
        while (current is View) {
            result.addHierarchyClassNames(current::class.java)
            current = current.parent
        }
        // distinct keeps the first occurrence, so the view's own classes come before its
        // ancestors'.
        return result.distinct()
    }

    private fun resourceOwnerClassNamesInSubtree(view: View): List<String> {
        val result = mutableListOf<String>()
        fun visit(current: View) {
            // Pre-order visit of every descendant.
            result.addHierarchyClassNames(current::class.java)
            if (current is ViewGroup) {
                repeat(current.childCount) { index ->
                    visit(current.getChildAt(index))
                }
            }
        }

        visit(view)
        return result.distinct()
    }

    private fun MutableList<String>.addHierarchyClassNames(start: Class<*>) {
        var current: Class<*>? = start
        // Stops before Object and adds only the interfaces each class declares directly.
        while (current != null && current != Any::class.java) {
            add(current.name)
            current.interfaces.forEach { add(it.name) }
            current = current.superclass
        }
    }

    private fun matchResourceField(
        context: Context,
        packageName: String,
        resourceTypeName: String,
        resourceEntryName: String,
        resourceId: Int,
    ): ResourceFieldMatchResult {
        return try {
            // This is the binary name of the nested class. For example, package "com.example.app"
            // and type "id" give "com.example.app.R$id".
            val resourceClassName = "$packageName.R\$$resourceTypeName"
            // initialize=false loads the class without running its static initializer.
            val resourceClass = Class.forName(resourceClassName, false, context.classLoader)
            val field = resourceClass.getField(resourceEntryName)
            // This reads the static field. A field with the right name but a different value is
            // reported as a mismatch, not a match.
            if (field.getInt(null) == resourceId) {
                ResourceFieldMatchResult.MATCH
            } else {
                ResourceFieldMatchResult.VALUE_MISMATCH
            }
        } catch (_: ClassNotFoundException) {
            // A missing R class and a missing field both count as FIELD_NOT_FOUND.
            ResourceFieldMatchResult.FIELD_NOT_FOUND
        } catch (_: NoSuchFieldException) {
            ResourceFieldMatchResult.FIELD_NOT_FOUND
        } catch (_: Exception) {
            ResourceFieldMatchResult.LOOKUP_ERROR
        }
    }

    private fun logResourceResolutionWarning(
        view: View,
        packageName: String?,
        resourceTypeName: String?,
        resourceEntryName: String?,
        reason: ResourceResolutionWarningReason,
        error: Exception? = null,
    ) {
        // Empty when no exception was passed.
        val errorSuffix = error?.let { " error=${it::class.simpleName}:${it.message}" }.orEmpty()
        // The id is written as eight hex digits, e.g. 42 becomes 0x0000002a.
        UltronLog.warn(
            "ResourceResolutionWarning reason=${reason.name} " +
                "id=${"0x%08x".format(view.id)} package=${packageName ?: "<unavailable>"} " +
                "type=${resourceTypeName ?: "<unavailable>"} entry=${resourceEntryName ?: "<unavailable>"} " +
                "viewClass=${view.javaClass.name}$errorSuffix"
        )
    }

    /**
     * Extracts bounds from a view using global coordinates on screen.
     * Uses getGlobalVisibleRect to get coordinates relative to the screen origin.
     */
    private fun extractBounds(view: View): Bounds? {
        return try {
            val rect = Rect()
            // getGlobalVisibleRect returns the view's bounds in screen coordinates
            // This is relative to the screen origin
            // A view with no visible part gets no bounds: the rect is then left in a parent's own
            // coordinates.
            if (!view.getGlobalVisibleRect(rect)) return null

            // Only the visible part is measured, so a view clipped by a parent or scrolled partly
            // off screen gets smaller bounds.
            val left = rect.left.toFloat() // Screen X
            val top = rect.top.toFloat() // Screen Y
            val right = rect.right.toFloat()
            val bottom = rect.bottom.toFloat()

            // Bounds constructor expects (top, bottom, left, right)
            Bounds(top = top, bottom = bottom, left = left, right = right)
        } catch (e: Exception) {
            // Any failure leaves the node without bounds.
            null
        }
    }

    private data class ViewResourceMetadata(
        val entryName: String? = null,
        val packageName: String? = null,
    )
}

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
