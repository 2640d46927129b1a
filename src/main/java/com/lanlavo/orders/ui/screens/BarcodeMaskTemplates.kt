package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.ItemDTO
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/*
 * Маски (шаблони) на баркод, записани в баркод полетата на стоката. Всяка буква е един знак от
 * сканирания код:
 * - w — цифра от теглото/количеството (грамове: 01234 е 1.234);
 * - l — знак от партидата;
 * - c — знак от кода, който не се проверява (напр. контролната цифра);
 * - ey/em/ed — година, месец и ден на срока на годност, по две цифри;
 * - py/pm/pd — година, месец и ден на производство, по две цифри;
 * - всеки друг знак трябва да съвпадне точно. Маска без w, l и c е обикновен баркод.
 */

private enum class MaskPart { FIXED, WEIGHT, LOT, CODE, EXP_Y, EXP_M, EXP_D, PROD_Y, PROD_M, PROD_D }

private class MaskToken(val part: MaskPart, val text: String)

private val twoLetterParts = mapOf(
    "ey" to MaskPart.EXP_Y, "em" to MaskPart.EXP_M, "ed" to MaskPart.EXP_D,
    "py" to MaskPart.PROD_Y, "pm" to MaskPart.PROD_M, "pd" to MaskPart.PROD_D
)

/** Баркод от скенер: без интервали и управляващи знаци (CR/LF, Tab, префикси на скенера). */
fun normalizeBarcodeScanInput(raw: String): String =
    raw.filterNot { it.isWhitespace() || it.isISOControl() }

/** Шаблоните на стоката по приоритет: баркод 1, 2, 3; празните се пропускат. */
fun barcodeMaskTemplatesForItemInPriorityOrder(item: ItemDTO): List<String> =
    listOfNotNull(item.barcode, item.barcode2, item.barcode3)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

private fun maskTokens(mask: String): List<MaskToken> {
    val m = normalizeBarcodeScanInput(mask)
    val out = ArrayList<MaskToken>()
    var i = 0
    while (i < m.length) {
        val two = twoLetterParts[m.substring(i, minOf(i + 2, m.length)).lowercase(Locale.ROOT)]
        if (two != null) {
            out.add(MaskToken(two, m.substring(i, i + 2)))
            i += 2
            continue
        }
        val part = when (m[i].lowercaseChar()) {
            'w' -> MaskPart.WEIGHT
            'l' -> MaskPart.LOT
            'c' -> MaskPart.CODE
            else -> MaskPart.FIXED
        }
        out.add(MaskToken(part, m.substring(i, i + 1)))
        i++
    }
    return out
}

/** Дължината на кода, който маската разпознава (датите заемат по два знака). */
fun microinvestMaskScanLength(mask: String): Int =
    maskTokens(mask).sumOf { it.text.length }

/** Дата от частите по две цифри; без ден — последният ден на месеца. Невалидна дата дава null. */
private fun maskDate(year: String, month: String, day: String): LocalDate? {
    if (year.isEmpty() || month.isEmpty()) return null
    return runCatching {
        val y = year.toInt().let { if (year.length <= 2) 2000 + it else it }
        val ym = YearMonth.of(y, month.toInt())
        if (day.isEmpty()) ym.atEndOfMonth() else ym.atDay(day.toInt())
    }.getOrNull()
}

/**
 * Разбира [scanned] по маската [template]. Null, когато дължината е друга, фиксиран знак не
 * съвпада, тегло или дата не са цифри или датата е невалидна. Маска без w, l и c дава празен
 * резултат (точен баркод).
 */
fun parseRevisionTemplateBarcode(template: String, scanned: String): RevisionParsedTemplateBarcode? {
    val code = normalizeBarcodeScanInput(scanned)
    val tokens = maskTokens(template)
    if (tokens.isEmpty() || code.length != tokens.sumOf { it.text.length }) return null
    val values = MaskPart.entries.associateWith { StringBuilder() }
    var pos = 0
    for (token in tokens) {
        val piece = code.substring(pos, pos + token.text.length)
        pos += token.text.length
        when (token.part) {
            MaskPart.FIXED -> if (!piece.equals(token.text, ignoreCase = true)) return null
            MaskPart.LOT, MaskPart.CODE -> values.getValue(token.part).append(piece)
            else -> {
                if (!piece.all { it in '0'..'9' }) return null
                values.getValue(token.part).append(piece)
            }
        }
    }
    fun v(p: MaskPart) = values.getValue(p).toString()
    val hasExpiry = v(MaskPart.EXP_Y).isNotEmpty() || v(MaskPart.EXP_M).isNotEmpty() || v(MaskPart.EXP_D).isNotEmpty()
    val expiry = if (hasExpiry) maskDate(v(MaskPart.EXP_Y), v(MaskPart.EXP_M), v(MaskPart.EXP_D)) ?: return null else null
    val hasProduction = v(MaskPart.PROD_Y).isNotEmpty() || v(MaskPart.PROD_M).isNotEmpty() || v(MaskPart.PROD_D).isNotEmpty()
    // The production date is only checked; the parsed barcode does not carry it.
    if (hasProduction && maskDate(v(MaskPart.PROD_Y), v(MaskPart.PROD_M), v(MaskPart.PROD_D)) == null) return null
    val weight = v(MaskPart.WEIGHT)
    return RevisionParsedTemplateBarcode(
        quantity = if (weight.isEmpty()) null else weight.toLong() / 1000.0,
        lot = v(MaskPart.LOT).ifEmpty { null },
        expiryIso = expiry?.toString()
    )
}

/** Първият шаблон на стоката (по приоритет), по който [scanned] се разбира. */
fun revisionTemplateBarcodeMatch(item: ItemDTO, scanned: String): RevisionTemplateBarcodeMatch? =
    barcodeMaskTemplatesForItemInPriorityOrder(item).firstNotNullOfOrNull { template ->
        parseRevisionTemplateBarcode(template, scanned)?.let { RevisionTemplateBarcodeMatch(template, it) }
    }
