package ai.tellavo.recorderclient.ui

/** A PNG of the current screen in base64, or an empty string when none could be taken. */
expect fun getScreenBase64(): String
