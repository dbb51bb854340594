package ai.tellavo.recordercore.models

import ai.tellavo.recordercore.models.locator.Locator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a command does: an action changes the UI, an assertion checks it. */
@Serializable
enum class CommandType {
    CLICK, LONG_CLICK, DOUBLE_CLICK, CLICK_CUSTOM,
    INPUT_TEXT, ADD_TEXT, REPLACE_TEXT, CLEAR_TEXT,
    SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT,
    SCROLL_TO, SCROLL_UP, SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT,
    IS_DISPLAYED, IS_NOT_DISPLAYED, IS_COMPLETELY_DISPLAYED, EXISTS, DOES_NOT_EXIST,
    IS_ENABLED, IS_DISABLED, IS_SELECTED, IS_NOT_SELECTED, IS_CHECKED, IS_NOT_CHECKED,
    IS_CLICKABLE, IS_NOT_CLICKABLE, IS_FOCUSABLE, IS_NOT_FOCUSABLE, IS_FOCUSED, IS_NOT_FOCUSED,
    HAS_TEXT, TEXT_CONTAINS, HAS_CONTENT_DESCRIPTION, CONTENT_DESCRIPTION_CONTAINS,
    IS_JAVASCRIPT_ENABLED,
}

/** The body of a command: an action with optional text, or an assertion with an optional expected value. */
@Serializable
sealed class CommandData {
    abstract val type: CommandType

    @Serializable
    @SerialName("action")
    data class Action(override val type: CommandType, val text: String? = null) : CommandData()

    @Serializable
    @SerialName("assertion")
    data class Assertion(override val type: CommandType, val expectedValue: String? = null) : CommandData()
}

/** The answer to one command, tagged with the request id and, after a mutating command, the post-action frame state. */
@Serializable
data class CommandResponse(
    val success: Boolean,
    val result: String? = null,
    val error: String? = null,
    val requestId: String? = null,
    val frameSeq: Long? = null,
    val treeChanged: Boolean? = null,
    val settled: Boolean? = null,
)

/** A command on one element. */
@Serializable
data class CommandRequest(
    val locator: Locator,
    val data: CommandData,
    val requestId: String? = null,
)

/** A command on an item of a list. */
@Serializable
data class ListItemCommandRequest(
    val listLocator: Locator,
    val itemLocator: Locator,
    val data: CommandData,
    val requestId: String? = null,
)

/** A command on a child of an item of a list. */
@Serializable
data class ListItemChildCommandRequest(
    val listLocator: Locator,
    val itemLocator: Locator,
    val itemChildLocator: Locator,
    val data: CommandData,
    val requestId: String? = null,
)
