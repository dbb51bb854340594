/*
 * Pairs a selected UI node with an optional accessibility root index.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode

internal data class CurrentUiTreeSelection(
    val apiUiNode: ApiUiNode?, val primaryAccessibilityRootIndex: Int?
)
