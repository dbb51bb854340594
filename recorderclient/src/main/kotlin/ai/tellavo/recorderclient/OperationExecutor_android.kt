/*
 * On Android, the shared factory always builds an AndroidOperationExecutor.
 */
package ai.tellavo.recorderclient

actual fun provideOperationExecutor(useUnmergedTree: (() -> Boolean)?): OperationExecutor =
    AndroidOperationExecutor(useUnmergedTree)
