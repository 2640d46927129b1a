/*
 * Checks ManagerQrParser.parse against the forms a manager QR text can take: a URL, a bare
 * host:port pair and a JSON object. Each valid form is reduced to an IP and a port string, while
 * malformed or foreign text gives null.
 */
package com.lanlavo.orders.settings

import com.lanlavo.orders.util.ManagerQrParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerQrParserTest {

    @Test
    fun managerFormsGiveIpAndPort() {
        assertEquals(ManagerQrParser.Result("192.168.1.20", "18702"), ManagerQrParser.parse(" http://192.168.1.20:18702/api "))
        assertEquals(ManagerQrParser.Result("10.0.0.5", "19000"), ManagerQrParser.parse("10.0.0.5:19000"))
        assertEquals(
            ManagerQrParser.Result("10.0.0.7", "18703"),
            ManagerQrParser.parse("""{"manager_ip":"10.0.0.7","manager_port":18703}"""),
        )
        // Without a port the manager's default one is taken.
        assertEquals(ManagerQrParser.Result("10.0.0.8", "18701"), ManagerQrParser.parse("http://10.0.0.8"))
    }

    @Test
    fun malformedTextsAreRefused() {
        // assertNull gets the input text as its message, so a failure names the exact text that
        // was wrongly accepted.
        listOf(
            "", "hello", "4006381333931", "http://:18701", "10.0.0.5:99999", "10.0.0.5:abc",
            "ftp://10.0.0.5:21", "{\"manager_port\":18701}", "{not json", "10.0.0 .5:18701",
        ).forEach { assertNull(it, ManagerQrParser.parse(it)) }
    }
}
