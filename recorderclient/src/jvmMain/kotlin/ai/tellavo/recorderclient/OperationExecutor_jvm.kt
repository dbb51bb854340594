/*
 * Makes each provideOperationExecutor call return a new JvmOperationExecutor.
 */
package ai.tellavo.recorderclient

actual fun provideOperationExecutor(): OperationExecutor = JvmOperationExecutor()
