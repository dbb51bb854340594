/*
 * Marks an operation as pending, succeeded or failed, using UiAutomatorExecutionState's names.
 */
package ai.tellavo.recorderclient

enum class ViewExecutionState {
    IN_PROGRESS,
    SUCCESS,
    FAIL
}
