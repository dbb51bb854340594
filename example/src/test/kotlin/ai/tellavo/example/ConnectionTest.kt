package ai.tellavo.example

import ai.tellavo.recorderclient.runRecorderClient
import ai.tellavo.recorderserver.RecorderServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionTest : HostedTest() {
    private fun connects(vararg arguments: Pair<String, String>): Boolean {
        val client = session.startClient(*arguments)
        val framed = session.nextOrNull(seconds = 10, accept = RecorderServer::isFrame) != null
        client.stop()
        return framed
    }

    private fun restartServer(keyStore: java.security.KeyStore?) {
        session.server.stop()
        session.startServer(keyStore)
    }

    @Test
    fun certificateIsPinnedOnFirstUseUntilTheArgumentResetsIt() {
        RobolectricHost.launch(::exampleScreen)
        assertTrue(connects())
        // A new key store gives the server a new certificate, which no longer matches the pinned
        // one.
        restartServer(RecorderServer.newKeyStore())
        assertFalse(connects())
        assertTrue(connects("tellavo.recorder.resetTlsPin" to "true"))
    }

    @Test
    fun plainWebSocketOnlyWhenTheArgumentAllowsIt() {
        RobolectricHost.launch(::exampleScreen)
        // With no key store, the server is restarted without TLS.
        restartServer(null)
        assertFalse(connects())
        assertTrue(connects("tellavo.recorder.allowLegacyWs" to "true"))
    }

    @Test
    fun clientRefusesToStartUnlessEnabled() {
        // A capitalised "True" is refused as well, and no message at all reaches the server within
        // 3 seconds.
        RobolectricHost.setInstrumentationArguments(mapOf("tellavo.recorder.enabled" to "True"))
        val refusal = assertThrows(IllegalStateException::class.java) { runRecorderClient(port = session.port) }
        assertTrue(refusal.message!!.contains("tellavo.recorder.enabled"))
        assertNull(session.nextOrNull(seconds = 3) { true })
    }
}
