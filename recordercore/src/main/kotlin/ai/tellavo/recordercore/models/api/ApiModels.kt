package ai.tellavo.recordercore.models.api

import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.Dimensions
import ai.tellavo.recordercore.models.entity.TreeMergeStatistics
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.serialization.recorderWireJson
import java.security.MessageDigest
import java.util.IdentityHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One node of the hybrid UI tree (View, Compose or accessibility). [parent] is not sent. */
@Serializable
data class ApiUiNode(
    val type: UiNodeType,
    val text: List<String>? = null,
    val contentDesc: List<String>? = null,
    val editableText: String? = null,
    val testTag: String? = null,
    val className: String? = null,
    val resourceId: String? = null,
    val resourceIdPackage: String? = null,
    val viewId: Int? = null,
    val packageName: String? = null,
    val bounds: Bounds? = null,
    val dimensions: Dimensions? = null,
    val semanticsProperties: Map<String, String>? = null,
    val isClickable: Boolean = false,
    val isEnabled: Boolean = true,
    val isVisible: Boolean = true,
    var children: List<ApiUiNode> = emptyList(),
) {
    @Transient
    var parent: ApiUiNode? = null
}

/** One node of a Compose semantics tree, with screen bounds and every semantics property as text. */
@Serializable
data class ApiSemanticsNode(
    val testTag: String? = null,
    val text: List<String>? = null,
    val contentDesc: List<String>? = null,
    val editableText: String? = null,
    val bounds: Bounds? = null,
    val dimensions: Dimensions? = null,
    val semanticsProperties: Map<String, String>? = null,
    val children: List<ApiSemanticsNode> = emptyList(),
)

/** One frame streamed to the recorder server. */
@Serializable
data class ApiUiFrameData(
    val timestamp: Long,
    val deviceId: String,
    val screenshot: String? = null,
    val apiUiNode: ApiUiNode? = null,
    val statistics: TreeMergeStatistics? = null,
    val accessibilityTreeRoots: List<ApiUiNode>? = null,
    val primaryAccessibilityRootIndex: Int? = null,
    val seq: Long? = null,
)

/** A problem the client keeps seeing; [occurrenceCount] counts the sightings since [firstDetectedAtMs]. */
@Serializable
data class RecorderProblem(
    val message: String,
    val details: String? = null,
    val firstDetectedAtMs: Long,
    val lastDetectedAtMs: Long,
    val occurrenceCount: Int,
)

@Serializable
data class RecorderProblemMessage(
    val type: String = "recorder_problem",
    val deviceId: String,
    val problem: RecorderProblem,
)

/** SHA-256 (hex) of the wire JSON of [value]: equal content gives an equal fingerprint. */
inline fun <reified T> contentFingerprint(value: T): String =
    MessageDigest.getInstance("SHA-256")
        .digest(recorderWireJson.encodeToString(value).encodeToByteArray())
        .joinToString("") { "%02x".format(it) }

/** False when some node is its own ancestor through [ApiUiNode.children], which no encoder could end. */
fun validateTree(root: ApiUiNode): Boolean {
    val onPath = IdentityHashMap<ApiUiNode, Unit>()
    fun visit(node: ApiUiNode): Boolean {
        if (onPath.put(node, Unit) != null) return false
        val ok = node.children.all { visit(it) }
        onPath.remove(node)
        return ok
    }
    return visit(root)
}

/** The Compose node as a hybrid-tree node; clickable, enabled and visible come from its semantics. */
fun ApiSemanticsNode.toUiNode(): ApiUiNode {
    val properties = semanticsProperties.orEmpty()
    return ApiUiNode(
        type = UiNodeType.Compose,
        text = text,
        contentDesc = contentDesc,
        editableText = editableText,
        testTag = testTag,
        bounds = bounds,
        dimensions = dimensions,
        semanticsProperties = semanticsProperties,
        isClickable = "OnClick" in properties,
        isEnabled = "Disabled" !in properties,
        isVisible = "InvisibleToUser" !in properties,
        children = children.map { it.toUiNode() },
    ).also { node -> node.children.forEach { it.parent = node } }
}
