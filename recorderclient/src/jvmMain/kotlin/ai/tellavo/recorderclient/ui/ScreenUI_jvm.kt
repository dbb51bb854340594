/*
 * Supplies the JVM target's actual implementation of the shared expect function getScreenBase64.
 */
package ai.tellavo.recorderclient.ui

actual fun getScreenBase64(): String {
    TODO("Not yet implemented")
}
