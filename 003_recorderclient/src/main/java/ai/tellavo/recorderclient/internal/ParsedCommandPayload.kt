package ai.tellavo.recorderclient.internal

import ai.tellavo.recorderclient.OperationExecutor
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest

/**
 * One parsed command in one of three shapes. Each shape routes its data to the matching
 * OperationExecutor method, so callers only call execute.
 */
internal sealed interface ParsedCommandPayload {
    /**
     * Nullable because the request may carry no id. It is read once from the request when the
     * payload is built.
     */
    val requestId: String?

    fun execute(operationExecutor: OperationExecutor): CommandResponse

    data class Single(val request: CommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId

        override fun execute(operationExecutor: OperationExecutor): CommandResponse {
            // The when has no else branch, so a new CommandData kind fails to compile here instead
            // of being silently dropped.
            return when (val commandData = request.data) {
                is CommandData.Action -> operationExecutor.performAction(request.locator, commandData)
                is CommandData.Assertion -> operationExecutor.performAssertion(request.locator, commandData)
            }
        }
    }

    data class ListItem(val request: ListItemCommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId

        override fun execute(operationExecutor: OperationExecutor): CommandResponse {
            return when (val commandData = request.data) {
                is CommandData.Action -> operationExecutor.performListItemAction(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    action = commandData
                )
                is CommandData.Assertion -> operationExecutor.performListItemAssertion(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    assertion = commandData
                )
            }
        }
    }

    /**
     * Locators go from outer to inner: the list, then the item in it, then the child within that
     * item.
     */
    data class ListItemChild(val request: ListItemChildCommandRequest) : ParsedCommandPayload {
        override val requestId: String? = request.requestId

        override fun execute(operationExecutor: OperationExecutor): CommandResponse {
            return when (val commandData = request.data) {
                is CommandData.Action -> operationExecutor.performListItemChildAction(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    itemChildLocator = request.itemChildLocator,
                    action = commandData
                )
                is CommandData.Assertion -> operationExecutor.performListItemChildAssertion(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    itemChildLocator = request.itemChildLocator,
                    assertion = commandData
                )
            }
        }
    }
}
