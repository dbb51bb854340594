/*
 * Translates recorded UiAutomatorLocator values into UiAutomator BySelector queries. A
 * single-property locator maps to one By criterion. A combined locator is flattened and stripped
 * of Undefined entries, then built from its first entry through toBySelector and extended with
 * addCriterion, which recurses into any deeper nesting. An Undefined locator on its own throws
 * IllegalArgumentException.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.locator.UiAutomatorLocator

import androidx.test.uiautomator.By
import androidx.test.uiautomator.BySelector

fun UiAutomatorLocator.toBySelector(): BySelector {
    return when (this) {
        is UiAutomatorLocator.ResId -> {
            val pkg = packageName
            if (pkg != null) By.res(pkg, resourceIdName)
            else By.res(resourceIdName)
        }

        is UiAutomatorLocator.Text -> By.text(value)

        is UiAutomatorLocator.Desc -> By.desc(value)

        is UiAutomatorLocator.ClassName -> By.clazz(value)

        is UiAutomatorLocator.CombinedPropertiesLocator -> {
            // Flattens one level and drops Undefined, so Combined[Text, Combined[Desc, Undefined]]
            // becomes [Text, Desc].
            val flatLocators = locators
                .flatMap { locator -> when (locator) {
                    is UiAutomatorLocator.CombinedPropertiesLocator -> locator.locators
                    else -> listOf(locator)
                } }
                .filter { it !is UiAutomatorLocator.Undefined }

            // Throws IllegalArgumentException when the list is empty or every entry is Undefined.
            require(flatLocators.isNotEmpty()) {
                "CombinedPropertiesLocator must have at least one non-Undefined locator"
            }

            var selector = flatLocators.first().toBySelector()
            // Each criterion is added to the same selector, so a match must satisfy all of them.
            flatLocators.drop(1).forEach { locator ->
                selector = selector.addCriterion(locator)
            }
            selector
        }

        is UiAutomatorLocator.Undefined ->
            throw IllegalArgumentException("Cannot create BySelector for UiAutomatorLocator.Undefined")
    }
}

/**
 * Adds the criterion of [locator] to the existing [BySelector], handling nested
 * [UiAutomatorLocator.CombinedPropertiesLocator] by flattening.
 */
private fun BySelector.addCriterion(locator: UiAutomatorLocator): BySelector {
    return when (locator) {
        is UiAutomatorLocator.ResId -> {
            val pkg = locator.packageName
            if (pkg != null) res(pkg, locator.resourceIdName)
            else res(locator.resourceIdName)
        }

        is UiAutomatorLocator.Text -> text(locator.value)

        is UiAutomatorLocator.Desc -> desc(locator.value)

        is UiAutomatorLocator.ClassName -> clazz(locator.value)

        is UiAutomatorLocator.Undefined -> this

        is UiAutomatorLocator.CombinedPropertiesLocator -> {
            // Handles nesting deeper than the flatMap reaches, and Undefined entries leave the
            // selector unchanged.
            locator.locators.fold(this) { acc, loc -> acc.addCriterion(loc) }
        }
    }
}
