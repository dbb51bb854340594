package ai.tellavo.recorderclient

/**
 * A UiAutomator operation starts as IN_PROGRESS and ends in either SUCCESS or FAIL.
 */
enum class UiAutomatorExecutionState {
    IN_PROGRESS,
    SUCCESS,
    FAIL
}
