/*
 * Checks the JSON the client reads and writes. It covers which request type a command payload
 * becomes, when a request id can be pulled from raw text, and which fields a response leaves out.
 * Locator and data cases are picked by their "kind" key.
 */
package ai.tellavo.recorderclient.internal

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecorderWebSocketProtocolTest {
    @Test
    fun parsesTheThreeRequestShapes() {
        // A payload with a single "locator" becomes Single, and a CLICK action counts as mutating.
        val single = RecorderWebSocketProtocol.parse(
            """{"requestId":"r1","locator":{"kind":"view.text","value":"OK"},"data":{"kind":"action","type":"CLICK"}}"""
        ) as ParsedCommandPayload.Single
        assertEquals(ViewLocator.TextLocator("OK"), single.request.locator)
        assertEquals("r1", single.requestId)
        assertTrue(single.isMutatingAction())

        // This payload has no requestId. A listLocator and itemLocator without an itemChildLocator
        // give ListItem, and an assertion does not count as mutating.
        val item = RecorderWebSocketProtocol.parse(
            """{"listLocator":{"kind":"compose.testTag","value":"list"},"itemLocator":{"kind":"compose.text","value":"Row 2"},
               "data":{"kind":"assertion","type":"HAS_TEXT","expectedValue":"Row 2"}}"""
        ) as ParsedCommandPayload.ListItem
        assertEquals(ComposeLocator.Text("Row 2"), item.request.itemLocator)
        assertEquals(CommandData.Assertion(CommandType.HAS_TEXT, "Row 2"), item.commandData)
        assertFalse(item.isMutatingAction())

        // Adding an itemChildLocator turns the same shape into ListItemChild.
        val child = RecorderWebSocketProtocol.parse(
            """{"requestId":"r3","listLocator":{"kind":"view.resourceId","resourceId":16908298},"itemLocator":{"kind":"view.text","value":"a"},
               "itemChildLocator":{"kind":"view.className","className":"android.widget.Button"},"data":{"kind":"action","type":"CLICK"}}"""
        ) as ParsedCommandPayload.ListItemChild
        assertEquals(ViewLocator.ClassNameLocator("android.widget.Button"), child.request.itemChildLocator)
    }

    @Test
    fun requestIdIsNullUnlessAJsonObjectCarriesIt() {
        assertEquals("r9", RecorderWebSocketProtocol.extractRequestId("""{"requestId":"r9","locator":{}}"""))
        // Truncated JSON, a top-level array and an object without the key all give null rather
        // than an error.
        assertNull(RecorderWebSocketProtocol.extractRequestId("""{"requestId":"r9""""))
        assertNull(RecorderWebSocketProtocol.extractRequestId("""["r9"]"""))
        assertNull(RecorderWebSocketProtocol.extractRequestId("""{"locator":{}}"""))
    }

    @Test
    fun responseLeavesOutWhatItDoesNotCarry() {
        // Null fields (result, frameSeq, treeChanged, settled) are left out. The fields that
        // remain keep CommandResponse's declaration order.
        assertEquals(
            """{"success":false,"error":"boom","requestId":"r1"}""",
            RecorderWebSocketProtocol.encodeResponse(CommandResponse(success = false, error = "boom", requestId = "r1")),
        )
    }
}
