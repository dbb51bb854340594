package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.locator.Locator

/** Runs one command on the element, list item or list item child that its locators find. */
interface OperationExecutor {
    fun performAction(locator: Locator, action: CommandData.Action): CommandResponse

    fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse

    fun performListItemAction(listLocator: Locator, itemLocator: Locator, action: CommandData.Action): CommandResponse

    fun performListItemAssertion(listLocator: Locator, itemLocator: Locator, assertion: CommandData.Assertion): CommandResponse

    fun performListItemChildAction(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        action: CommandData.Action
    ): CommandResponse

    fun performListItemChildAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse
}

/** The platform's executor; [useUnmergedTree] is read at each Compose command. */
expect fun provideOperationExecutor(useUnmergedTree: (() -> Boolean)? = null): OperationExecutor
