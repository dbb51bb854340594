package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.TreeMergeStatistics

/**
 * UI树合并结果
 */
data class UiTreeMergeResult(
    val tree: ApiUiNode,
    val statistics: TreeMergeStatistics
)
