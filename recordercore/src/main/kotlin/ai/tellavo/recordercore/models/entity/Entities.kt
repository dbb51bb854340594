package ai.tellavo.recordercore.models.entity

import kotlinx.serialization.Serializable

/** Screen rectangle in pixels. */
@Serializable
data class Bounds(val top: Float, val bottom: Float, val left: Float, val right: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}

/** Size of a Compose node in pixels. */
@Serializable
data class Dimensions(val width: Float, val height: Float)

/** Which toolkit a node of the hybrid tree comes from. */
@Serializable
enum class UiNodeType { View, Compose, UiAutomator }

/** Counters of one merge of the View tree with the Compose trees. */
@Serializable
data class TreeMergeStatistics(
    val totalViewElements: Int,
    val totalComposeElements: Int,
    val mergedElements: Int,
    val composeContainers: Int,
    val processingTimeMs: Long,
)
