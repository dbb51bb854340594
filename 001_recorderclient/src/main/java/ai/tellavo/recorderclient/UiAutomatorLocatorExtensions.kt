package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import androidx.test.uiautomator.By
import androidx.test.uiautomator.BySelector

/**
 * Converts a locator into a UiAutomator BySelector. Undefined throws IllegalArgumentException, and
 * a ResId without a package name matches on the resource id name alone.
 */
fun UiAutomatorLocator.toBySelector(): BySelector = when (this) {
    is UiAutomatorLocator.ResId -> packageName?.let { By.res(it, resourceIdName) } ?: By.res(resourceIdName)
    is UiAutomatorLocator.Text -> By.text(value)
    is UiAutomatorLocator.Desc -> By.desc(value)
    is UiAutomatorLocator.ClassName -> By.clazz(value)
    is UiAutomatorLocator.Undefined -> throw IllegalArgumentException("Cannot create BySelector for UiAutomatorLocator.Undefined")
    is UiAutomatorLocator.CombinedPropertiesLocator -> {
        // Nested combined locators are flattened one level and Undefined entries are dropped.
        // Deeper nesting is applied later through addCriterion.
        val nonUndefined = locators
            .flatMap { locator ->
                if (locator is UiAutomatorLocator.CombinedPropertiesLocator) {
                    locator.locators
                } else {
                    listOf(locator)
                }
            }
            .filter { it !is UiAutomatorLocator.Undefined }

        // A combined locator whose entries are all Undefined, or whose list is empty, fails here
        // with IllegalArgumentException.
        require(nonUndefined.isNotEmpty()) {
            "CombinedPropertiesLocator must have at least one non-Undefined locator"
        }

        // The first locator builds the base selector and each later one adds a criterion to it.
        // For Text("OK") plus ClassName("Button"), one element must match both.
        nonUndefined.drop(1).fold(nonUndefined.first().toBySelector()) { selector, locator ->
            selector.addCriterion(locator)
        }
    }
}

/**
 * Adds one locator's property to an existing selector. Undefined adds nothing, and nested combined
 * locators are applied recursively.
 */
private fun BySelector.addCriterion(locator: UiAutomatorLocator): BySelector = when (locator) {
    is UiAutomatorLocator.ResId -> locator.packageName?.let { res(it, locator.resourceIdName) }
        ?: res(locator.resourceIdName)
    is UiAutomatorLocator.Text -> text(locator.value)
    is UiAutomatorLocator.Desc -> desc(locator.value)
    is UiAutomatorLocator.ClassName -> clazz(locator.value)
    is UiAutomatorLocator.Undefined -> this
    is UiAutomatorLocator.CombinedPropertiesLocator -> {
        locator.locators.fold(this) { selector, nestedLocator ->
            selector.addCriterion(nestedLocator)
        }
    }
}
