/*
 * Wraps a parsed command request in one of three shapes: a plain locator, an item inside a list,
 * or a child element inside a list item. Each shape sends the request to the matching
 * OperationExecutor method. Each variant copies requestId and data from its request. Its execute
 * branches on whether data is an assertion or an action, so six executor methods cover every
 * combination.
 */
package ai.tellavo.recorderclient.internal

import ai.tellavo.recorderclient.OperationExecutor
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest

sealed interface ParsedCommandPayload {
    val requestId: String?
    val commandData: CommandData

    fun execute(operationExecutor: OperationExecutor): CommandResponse

    /**
     * Only actions count as mutating. The exhaustive when blocks below show that CommandData has
     * just the Assertion and Action branches, so every assertion returns false.
     */
    fun isMutatingAction(): Boolean = commandData is CommandData.Action

    data class Single(val request: CommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        /**
         * This when has no else branch, so adding another CommandData subtype forces each
         * variant's execute to handle it.
         */
        override fun execute(operationExecutor: OperationExecutor): CommandResponse = when (val data = request.data) {
            is CommandData.Assertion -> operationExecutor.performAssertion(request.locator, data)
            is CommandData.Action -> operationExecutor.performAction(request.locator, data)
        }
    }

    /**
     * The executor receives both the list locator and the item locator, so the item is resolved
     * within the matched list.
     */
    data class ListItem(val request: ListItemCommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        override fun execute(operationExecutor: OperationExecutor): CommandResponse = when (val data = request.data) {
            is CommandData.Assertion -> operationExecutor.performListItemAssertion(
                listLocator = request.listLocator,
                itemLocator = request.itemLocator,
                assertion = data
            )

            is CommandData.Action -> operationExecutor.performListItemAction(
                listLocator = request.listLocator,
                itemLocator = request.itemLocator,
                action = data
            )
        }
    }

    /**
     * Adds a third locator for an element inside the matched list item, passed by name in list,
     * item, child order.
     */
    data class ListItemChild(val request: ListItemChildCommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        override fun execute(operationExecutor: OperationExecutor): CommandResponse = when (val data = request.data) {
            is CommandData.Assertion -> operationExecutor.performListItemChildAssertion(
                listLocator = request.listLocator,
                itemLocator = request.itemLocator,
                itemChildLocator = request.itemChildLocator,
                assertion = data
            )

            is CommandData.Action -> operationExecutor.performListItemChildAction(
                listLocator = request.listLocator,
                itemLocator = request.itemLocator,
                itemChildLocator = request.itemChildLocator,
                action = data
            )
        }
    }
}
