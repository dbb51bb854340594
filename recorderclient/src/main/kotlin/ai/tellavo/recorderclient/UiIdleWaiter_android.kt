/*
 * Supplies AndroidCompositeIdleWaiter as the actual platform UI idle waiter.
 */
package ai.tellavo.recorderclient

internal actual fun platformUiIdleWaiter(): UiIdleWaiter? = AndroidCompositeIdleWaiter
