/*
 * Unit tests of parseRevisionTemplateBarcode and microinvestMaskScanLength. Parsing returns null
 * when a scan does not fit the mask. Otherwise it returns a RevisionParsedTemplateBarcode with a
 * weight, a lot and an expiry date, any of which may be null.
 */
package com.lanlavo.orders.picker

import com.lanlavo.orders.ui.screens.RevisionParsedTemplateBarcode
import com.lanlavo.orders.ui.screens.microinvestMaskScanLength
import com.lanlavo.orders.ui.screens.parseRevisionTemplateBarcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The barcode mask letters (w weight, l lot, c code, ey/em/ed expiry, py/pm/pd production). */
class BarcodeMaskTest {
    /**
     * The result for a mask with no letters: it matches, but there is nothing to extract.
     */
    private val none = RevisionParsedTemplateBarcode(null, null, null)

    @Test
    fun fixedAndWeightMasks() {
        // The trailing CR LF of the scan is dropped before the comparison.
        assertEquals(none, parseRevisionTemplateBarcode("3800001000017", "3800001000017\r\n"))
        assertNull(parseRevisionTemplateBarcode("3800001000017", "3800001000018"))
        // 5 weight digits are grams; the last digit (c) is not checked.
        assertEquals(RevisionParsedTemplateBarcode(1.234, null, null), parseRevisionTemplateBarcode("2900100wwwwwc", "2900100012347"))
        // The fixed prefix differs (2900200 against 2900100), so there is no match.
        assertNull(parseRevisionTemplateBarcode("2900100wwwwwc", "2900200012347"))
        // A letter among the weight digits makes the parse fail.
        assertNull(parseRevisionTemplateBarcode("2900100wwwwwc", "29001000A2347"))
    }

    @Test
    fun lotAndDates() {
        // Expiry 31.12.2026, production 05.01.2026, lot "A7"; without a day the month's last day.
        assertEquals(
            RevisionParsedTemplateBarcode(null, "A7", "2026-12-31"),
            parseRevisionTemplateBarcode("21lleyemedpypmpd", "21A7261231260105"),
        )
        // Year 27, month 02 and no day give 28 February, the last day of that month in 2027.
        assertEquals("2027-02-28", parseRevisionTemplateBarcode("9eyem", "92702")?.expiryIso)
        // Month 13 is rejected.
        assertNull(parseRevisionTemplateBarcode("9eyemed", "9271340"))
        // An invalid production date of 30 February also fails the parse, although production is
        // not part of the result.
        assertNull(parseRevisionTemplateBarcode("9pypmpd", "9260230"))
    }

    @Test
    fun wrongLength() {
        assertEquals(13, microinvestMaskScanLength("2900100wwwwwc"))
        // Each two-letter date code stands for two digits: 2 + 3 × 2 = 8.
        assertEquals(8, microinvestMaskScanLength("12eyemed"))
        // Scans of 12 and 14 digits against a 13-digit mask both fail.
        assertNull(parseRevisionTemplateBarcode("2900100wwwwwc", "290010001234"))
        assertNull(parseRevisionTemplateBarcode("2900100wwwwwc", "29001000123456"))
    }
}
