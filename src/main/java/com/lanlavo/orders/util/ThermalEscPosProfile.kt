/*
 * Turns stored printer settings into an ESC/POS protocol and code page, encodes text into bytes
 * for that code page, and builds a calibration print job. Raw strings, including older aliases, go
 * through normalizeProtocol or normalizeCodePage before any lookup, so unknown input falls back to
 * AUTO and the Datecs CP1251 page. resolveFromStored merges the separate protocol and code-page
 * fields with one older profile string. The codePages list supplies ESC t numbers, labels and
 * calibration marks, and it drives the calibration payload; encode picks a JVM charset or a
 * hand-built MIK table.
 */
package com.lanlavo.orders.util

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale

/**
 * ESC/POS protocol + code page, selectable at runtime.
 * Separate knobs: protocol vs code page.
 */
object ThermalEscPosProfile {

    /** ESC/POS protocol — which dialect (not all printers are Datecs). */
    const val PROTOCOL_AUTO = "AUTO"
    const val PROTOCOL_DATECS = "DATECS"
    const val PROTOCOL_RAW = "RAW"

    /**
     * Same value as PROTOCOL_AUTO, so both names match the same when-branches.
     */
    const val AUTO = PROTOCOL_AUTO
    const val RONGTA = "RONGTA"

    /** Code page — byte→glyph mapping when protocol already works. */
    const val CP_1251_DATECS = "CP1251_DATECS"
    const val CP_1251_RONGTA = "CP1251_RONGTA"
    const val CP_866 = "CP866"
    const val CP_MIK = "MIK"
    const val CP_855 = "CP855"

    data class ProtocolOption(val id: String, val labelBg: String)
    data class CodePageOption(
        val id: String,
        val labelBg: String,
        val escT: Int,
        val calibrateMark: String,
    )
    data class PaperOption(val mm: Int, val labelBg: String)

    val protocols: List<ProtocolOption> = listOf(
        ProtocolOption(PROTOCOL_DATECS, "Datecs"),
        ProtocolOption(PROTOCOL_RAW, "RAW ESC/POS"),
    )

    /**
     * escT is the n sent in ESC t n. List order sets the order of the calibration sections, and
     * the first entry is the fallback label in codePageLabelBg.
     */
    val codePages: List<CodePageOption> = listOf(
        CodePageOption(CP_1251_DATECS, "CP1251 · t=17 (Datecs)", 17, "A"),
        CodePageOption(CP_1251_RONGTA, "CP1251 · t=6", 6, "B"),
        CodePageOption(CP_866, "CP866 · t=7", 7, "C"),
        CodePageOption(CP_MIK, "MIK · t=8 (BG)", 8, "D"),
        CodePageOption(CP_855, "CP855 · t=28", 28, "E"),
    )

    val paperWidths: List<PaperOption> = listOf(
        PaperOption(57, "57 mm"),
        PaperOption(79, "79 mm"),
    )

    fun normalizeProtocol(raw: String?): String {
        /**
         * Null or blank becomes "", which falls to AUTO; "AUTO" itself also reaches the else
         * branch.
         */
        return when (raw?.trim()?.uppercase(Locale.ROOT).orEmpty()) {
            PROTOCOL_RAW, "RONGTA", "RPP02N", "RPP", "MOBILE_RONGTA" -> PROTOCOL_RAW
            PROTOCOL_DATECS, "DATECS_FORCE", "DPP" -> PROTOCOL_DATECS
            else -> PROTOCOL_AUTO
        }
    }

    fun normalizeCodePage(raw: String?): String {
        // Unknown or blank input ends on CP_1251_DATECS, so every result is an id present in
        // codePages.
        return when (raw?.trim()?.uppercase(Locale.ROOT).orEmpty()) {
            CP_MIK, "MIK8", "MIK_8" -> CP_MIK
            CP_866, "IBM866", "CP866_7" -> CP_866
            CP_855, "CP855_28" -> CP_855
            CP_1251_RONGTA, "CP1251_6", "WCP1251_6" -> CP_1251_RONGTA
            "CP1251_DATECS", "CP1251_17", "WCP1251", "CP1251" -> CP_1251_DATECS
            else -> CP_1251_DATECS
        }
    }

    /** Resolves from stored protocol+codepage, or legacy escPosProfile. */
    fun resolveFromStored(escPosProfile: String?, escPosProtocol: String?, escPosCodePage: String?): Pair<String, String> {
        // When both new fields are blank, the whole pair comes from the old profile, e.g. profile
        // "rpp" gives RAW with CP_1251_RONGTA.
        if (escPosProtocol.isNullOrBlank() && escPosCodePage.isNullOrBlank()) {
            return legacyPairFromProfile(escPosProfile)
        }
        // Only a blank field takes the legacy value: protocol "datecs", a blank code page and
        // profile "RONGTA" give DATECS with CP_1251_RONGTA.
        val proto = if (escPosProtocol.isNullOrBlank()) {
            legacyPairFromProfile(escPosProfile).first
        } else {
            normalizeProtocol(escPosProtocol)
        }
        val cp = if (escPosCodePage.isNullOrBlank()) {
            legacyPairFromProfile(escPosProfile).second
        } else {
            normalizeCodePage(escPosCodePage)
        }
        return proto to cp
    }

    private fun legacyPairFromProfile(escPosProfile: String?): Pair<String, String> {
        return when (escPosProfile?.trim()?.uppercase(Locale.ROOT).orEmpty()) {
            "RONGTA", "RPP02N", "RPP", "MOBILE_RONGTA" -> PROTOCOL_RAW to CP_1251_RONGTA
            else -> PROTOCOL_AUTO to CP_1251_DATECS
        }
    }

    /**
     * Normalizing first lets aliases such as "RPP02N" count as RAW.
     */
    fun forceRawEscPos(protocol: String): Boolean = normalizeProtocol(protocol) == PROTOCOL_RAW

    fun forceDatecsProtocol(protocol: String): Boolean =
        normalizeProtocol(protocol) == PROTOCOL_DATECS

    /** UI: Datecs / RAW only — Auto → Datecs display. */
    fun protocolForUi(protocol: String?): String =
        if (normalizeProtocol(protocol) == PROTOCOL_RAW) PROTOCOL_RAW else PROTOCOL_DATECS

    /**
     * normalizeCodePage always yields a listed id, so the lookup matches, e.g. "IBM866" gives 7.
     */
    fun escTCodePage(codePageId: String): Int =
        codePages.firstOrNull { it.id == normalizeCodePage(codePageId) }?.escT ?: 17

    fun protocolLabelBg(protocol: String): String {
        val id = normalizeProtocol(protocol)
        // AUTO has no entry in protocols, so it gets its own label before the lookup.
        if (id == PROTOCOL_AUTO) return "Datecs (авто проба)"
        return protocols.firstOrNull { it.id == id }?.labelBg ?: protocols.first().labelBg
    }

    fun codePageLabelBg(codePageId: String): String =
        codePages.firstOrNull { it.id == normalizeCodePage(codePageId) }?.labelBg
            ?: codePages.first().labelBg

    fun protocolLabelCompact(protocol: String?): String =
        if (protocolForUi(protocol) == PROTOCOL_RAW) "RAW" else "Datecs"

    fun codePageLabelCompact(codePageId: String?): String =
        when (normalizeCodePage(codePageId)) {
            CP_1251_RONGTA -> "t=6"
            CP_MIK -> "MIK"
            CP_866 -> "t=7"
            CP_855 -> "t=28"
            else -> "t=17"
        }

    fun paperLabelCompact(mm: Int): String = "${normalizePaperMm(mm)}"

    /** Calibration page: which mark had correct BG glyphs. */
    fun codePageByCalibrateMark(mark: String): CodePageOption? {
        // Matching ignores case and padding, and a mark outside A–E returns null.
        val upper = mark.trim().uppercase(Locale.ROOT)
        return codePages.firstOrNull { it.calibrateMark == upper }
    }

    /** A/B/C/D/E — each section prefixes ESC t n then prints BG sample. */
    fun buildCodePageCalibrationPayload(): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer before the test starts.
        out.write(byteArrayOf(0x1B, 0x40))
        out.write("Cyrillic code page test\r\n".toByteArray(Charsets.US_ASCII))
        out.write("Pick the letter with readable BG text.\r\n".toByteArray(Charsets.US_ASCII))
        out.write("---\r\n".toByteArray(Charsets.US_ASCII))
        for (cp in codePages) {
            // Each section selects its own table with ESC t n, then encodes its header and
            // alphabet with that page's encoder, so the readable mark points to a matching pair of
            // table and encoding.
            out.write(byteArrayOf(0x1B, 0x74, cp.escT.coerceIn(0, 255).toByte()))
            out.write(encode("[${cp.calibrateMark}] ${cp.labelBg}\r\n", cp.id))
            out.write(
                encode(
                    "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЬЮЯ\r\n",
                    cp.id,
                ),
            )
            out.write(
                encode(
                    "абвгдежзийклмнопрстуфхцчшщъьюя\r\n",
                    cp.id,
                ),
            )
            out.write("---\r\n".toByteArray(Charsets.US_ASCII))
        }
        // ESC d 4 feeds four lines so the last section clears the tear bar.
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        out.write('\n'.code)
        return out.toByteArray()
    }

    // --- legacy API ---
    fun normalize(raw: String?): String = normalizeProtocol(raw)

    fun labelBg(profile: String): String = protocolLabelBg(profile)

    /**
     * Reads only the legacy profile: "RONGTA" resolves to RAW and returns 6, and anything else
     * resolves to AUTO with CP_1251_DATECS, giving 17.
     */
    fun escTCodePageFromProfile(profile: String): Int {
        val (proto, cp) = resolveFromStored(profile, null, null)
        if (normalizeProtocol(proto) == PROTOCOL_RAW) return 6
        return escTCodePage(cp)
    }

    fun encode(text: String, codePageId: String): ByteArray {
        val cp = normalizeCodePage(codePageId)
        return when (cp) {
            // charsetOrCp1251 uses windows-1251 when the JVM lacks the named charset, and
            // characters the charset cannot map become its replacement byte.
            CP_866 -> text.toByteArray(charsetOrCp1251("CP866"))
            CP_855 -> text.toByteArray(charsetOrCp1251("CP855"))
            CP_MIK -> encodeMik(text)
            else -> text.toByteArray(Charset.forName("windows-1251"))
        }
    }

    private fun charsetOrCp1251(name: String): Charset =
        runCatching { Charset.forName(name) }.getOrElse { Charset.forName("windows-1251") }

    private fun encodeMik(text: String): ByteArray {
        // Writes one byte per UTF-16 unit, so a surrogate pair becomes two '?' bytes.
        val out = ByteArray(text.length)
        for (i in text.indices) {
            out[i] = mikByte(text[i].code)
        }
        return out
    }

    /** MIK: 0x80–0x9F = А–Я, 0xA0–0xBF = а–я, 0xF0 Ё, 0xF1 ё (ASCII keeps 0x20–0x7E), other chars → '?'. */
    private fun mikByte(c: Int): Byte =
        when {
            c in 0x20..0x7E -> c.toByte()
            // Line feed, carriage return and tab pass through so line breaks still print.
            c == 0x0A || c == 0x0D || c == 0x09 -> c.toByte()
            // Subtracting 912 maps А (0x0410) to 0x80 and Я (0x042F) to 0x9F.
            c in 0x0410..0x042F -> (c - 912).toByte()
            c == 0x0401 -> 0xF0.toByte()
            // The same offset maps а (0x0430) to 0xA0 and я (0x044F) to 0xBF.
            c in 0x0430..0x044F -> (c - 912).toByte()
            c == 0x0451 -> 0xF1.toByte()
            else -> 0x3F
        }

    /**
     * Any width except 57 becomes 79, e.g. 58 gives 79; paperLabelCompact uses the same rule.
     */
    fun normalizePaperMm(mm: Int): Int = if (mm == 57) 57 else 79
}
