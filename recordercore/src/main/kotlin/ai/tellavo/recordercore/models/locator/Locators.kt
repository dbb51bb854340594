package ai.tellavo.recordercore.models.locator

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Finds an element; the family (View, UiAutomator, Compose, Web) decides which executor runs the command. */
@Serializable
sealed interface Locator

/** Espresso locators for Android Views. */
@Serializable
sealed class ViewLocator : Locator {
    @Serializable
    @SerialName("view.resourceId")
    data class ResourceIdLocator(val resourceId: Int) : ViewLocator()

    @Serializable
    @SerialName("view.text")
    data class TextLocator(val value: String) : ViewLocator()

    @Serializable
    @SerialName("view.contentDesc")
    data class ContentDescLocator(val value: String) : ViewLocator()

    /** A view whose parent matches [parentLocator]; with [baseLocator], the view must match it too. */
    @Serializable
    @SerialName("view.parent")
    data class ParentContextLocator(val parentLocator: ViewLocator, val baseLocator: ViewLocator? = null) : ViewLocator()

    @Serializable
    @SerialName("view.descendant")
    data class DescendantContextLocator(val descendantLocator: ViewLocator, val baseLocator: ViewLocator? = null) : ViewLocator()

    @Serializable
    @SerialName("view.ancestor")
    data class AncestorContextLocator(val ancestorLocator: ViewLocator, val baseLocator: ViewLocator? = null) : ViewLocator()

    @Serializable
    @SerialName("view.sibling")
    data class SiblingContextLocator(val siblingLocator: ViewLocator, val baseLocator: ViewLocator? = null) : ViewLocator()

    @Serializable
    @SerialName("view.combined")
    data class CombinedPropertiesLocator(val locators: List<ViewLocator>) : ViewLocator()

    @Serializable
    @SerialName("view.className")
    data class ClassNameLocator(val className: String) : ViewLocator()

    /** Screen bounds in pixels. */
    @Serializable
    @SerialName("view.bounds")
    data class BoundsLocator(val left: Double, val top: Double, val right: Double, val bottom: Double) : ViewLocator()

    @Serializable
    @SerialName("view.undefined")
    data object Undefined : ViewLocator()
}

/** UiAutomator selectors for any window that accessibility exposes. */
@Serializable
sealed class UiAutomatorLocator : Locator {
    @Serializable
    @SerialName("uiautomator.resId")
    data class ResId(val resourceIdName: String, val packageName: String? = null) : UiAutomatorLocator()

    @Serializable
    @SerialName("uiautomator.text")
    data class Text(val value: String) : UiAutomatorLocator()

    @Serializable
    @SerialName("uiautomator.desc")
    data class Desc(val value: String) : UiAutomatorLocator()

    @Serializable
    @SerialName("uiautomator.className")
    data class ClassName(val value: String) : UiAutomatorLocator()

    @Serializable
    @SerialName("uiautomator.combined")
    data class CombinedPropertiesLocator(val locators: List<UiAutomatorLocator>) : UiAutomatorLocator()

    @Serializable
    @SerialName("uiautomator.undefined")
    data object Undefined : UiAutomatorLocator()
}

/** Compose semantics locators. */
@Serializable
sealed class ComposeLocator : Locator {
    @Serializable
    @SerialName("compose.testTag")
    data class TestTag(val value: String) : ComposeLocator()

    /** Matches a node whose text (or editable text) equals [value]. */
    @Serializable
    @SerialName("compose.text")
    data class Text(val value: String) : ComposeLocator()

    @Serializable
    @SerialName("compose.contentDesc")
    data class ContentDesc(val value: String) : ComposeLocator()
}

/** A node inside web content; no executor runs these. */
@Serializable
@SerialName("web")
data class WebLocator(val selector: String) : Locator
