package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import kotlin.time.Duration.Companion.seconds

/**
 * Depth-first, exact tag match, stopping at the first hit.
 */
internal fun hasWebViewContainer(node: ApiSemanticsNode): Boolean {
    // Check current node
    if (node.testTag == "webview_container") {
        return true
    }

    // Check all children recursively
    for (child in node.children) {
        if (hasWebViewContainer(child)) {
            return true
        }
    }

    return false
}

private fun printComposeTreeStructure(
    node: ApiSemanticsNode,
    indent: String = "",
    maxDepth: Int = 3,
    currentDepth: Int = 0
) {
    // With the default maxDepth 3, only depths 0 to 2 are printed.
    if (currentDepth >= maxDepth) {
        println("$indent... (max depth reached)")
        return
    }

    val nodeInfo = buildString {
        append("ComposeNode")
        node.testTag?.let { append(" [tag:$it]") }
        // Only the first text entry is shown, cut to 20 characters plus "...".
        node.text?.firstOrNull()?.let { text ->
            val truncatedText = if (text.length > 20) text.take(20) + "..." else text
            append(" [text:\"$truncatedText\"]")
        }
        node.dimensions?.let { bounds ->
            append(" [${bounds.width}x${bounds.height}]")
        }
        if (node.children.isNotEmpty()) {
            append(" (${node.children.size} children)")
        }
    }

    println("$indent├─ $nodeInfo")

    // Show only the first few children
    val maxChildren = 5
    // Eight children print five lines, then "... and 3 more children".
    node.children.take(maxChildren).forEach { child ->
        printComposeTreeStructure(child, "$indent│  ", maxDepth, currentDepth + 1)
    }

    if (node.children.size > maxChildren) {
        println("$indent│  ... and ${node.children.size - maxChildren} more children")
    }
}

/**
 * Simple usage example
 */
fun runSimpleRecorderClient() {
    val androidClient = AndroidRecorderWebSocketClient()

    androidClient.init(
        port = 9095,
        tick = 2.seconds,
        clientId = "android-device-001"
    )

    androidClient.start()
}
