/*
 * Builds the bytes of a thermal-printer receipt for an order: a header with company, city, title,
 * number and partner, one block per order row with discount and total lines, then the totals, the
 * order note, the operator, the print date and a footer. Text is laid out by the nested LineLayout
 * class for a column count taken from the paper width. Each line is encoded for the ESC/POS code
 * page held in a per-thread slot and ends in CR LF. Callers that need a code page other than the
 * default wrap buildEscPos in withEscPosSettings, which sets that slot for the length of the
 * block.
 */
package com.lanlavo.orders.util

import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.RegistrationDTO
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Форматирование заказа в байты ESC/POS.
 */
object OrderReceiptFormatter {

    /**
     * Resolved lazily, so the charset lookup happens on first access rather than when the object
     * is loaded.
     */
    private val cp1251: Charset by lazy { Charset.forName("windows-1251") }

    /** Кодовая страница ESC/POS текущего потока (см. [withEscPosSettings]). */
    private val escPosCodePageTls: ThreadLocal<String> = ThreadLocal.withInitial { ThermalEscPosProfile.CP_1251_DATECS }

    /**
     * The elvis fallback covers a slot that holds null; the initial value is already the default
     * code page.
     */
    private fun currentCodePage(): String =
        escPosCodePageTls.get() ?: ThermalEscPosProfile.CP_1251_DATECS

    /**
     * Выполняет блок с временной кодовой страницей ESC/POS, затем восстанавливает предыдущую.
     */
    fun <T> withEscPosSettings(protocol: String, codePage: String, block: () -> T): T {
        // Протокол есть в сигнатуре, но не используется.
        val prev = escPosCodePageTls.get() ?: ThermalEscPosProfile.CP_1251_DATECS
        // The code page is normalized before it is stored, so every later encode call and the ESC
        // t byte in escInit see the same normalized name.
        escPosCodePageTls.set(ThermalEscPosProfile.normalizeCodePage(codePage))
        // The previous value is restored in finally, so nested calls unwind correctly and an
        // exception thrown by the block does not leave the temporary code page on the thread.
        return try {
            block()
        } finally {
            escPosCodePageTls.set(prev)
        }
    }

    private fun ByteArrayOutputStream.escInit() {
        write(byteArrayOf())
        val cp = currentCodePage()
        // The table number is clamped to 0..255 so it fits in the single parameter byte of the
        // command.
        val n = ThermalEscPosProfile.escTCodePage(cp).coerceIn(0, 255)
        // ESC t n (0x1B 0x74 n) is the ESC/POS command that selects the character code table, so
        // the printer decodes the following text bytes with the same code page used to encode
        // them.
        runCatching { write(byteArrayOf(0x1B, 0x74, n.toByte())) }
    }

    /** Выравнивание для каждой строки; EOL всегда [CR][LF]. */
    private fun ByteArrayOutputStream.escAlign(@Suppress("UNUSED_PARAMETER") centerAndroid80mm: Boolean) {
        write(byteArrayOf())
    }

    /** Выравнивание вправо. */
    private fun ByteArrayOutputStream.escAlignRight() {
        write(byteArrayOf())
    }

    private fun ByteArrayOutputStream.escCharSizeNormal() {
        // Normal width and height
        write(byteArrayOf())
    }

    private fun ByteArrayOutputStream.escItalicOn() {
        // Italic mode ON
        write(byteArrayOf())
    }

    private fun ByteArrayOutputStream.escItalicOff() {
        // Italic mode OFF
        write(byteArrayOf())
    }

    /**
     * Encodes with the code page current on this thread, whatever the function name suggests.
     */
    private fun ByteArrayOutputStream.lineCp1251(s: String) {
        val t = s.trimEnd(*charArrayOf())
        val cp = currentCodePage()
        val payload = ThermalEscPosProfile.encode(t, cp)
        write(payload)
        // The line end is written as ASCII, so it stays the same whichever code page the text
        // uses.
        write("\r\n".toByteArray(Charsets.US_ASCII))
    }

    private fun ByteArrayOutputStream.appendPromoFooter() {
        escCharSizeNormal()
        escAlign(centerAndroid80mm = true)
        lineCp1251("Sample Cart for Example Ledger")
        escAlign(centerAndroid80mm = false)
    }

    /** Строка итоговой суммы; обычный размер шрифта. */
    private fun ByteArrayOutputStream.lineCp1251SumLarge(s: String) {
        lineCp1251(s)
    }

    /**
     * Заголовок чека по центру: выравнивание по центру, строка, затем выравнивание влево.
     */
    private fun ByteArrayOutputStream.lineCp1251TitleChr20Centered(s: String) {
        val t = s.trimEnd(*charArrayOf())
        escAlign(true)
        val cp = currentCodePage()
        write(ThermalEscPosProfile.encode(t, cp))
        write("\r\n".toByteArray(Charsets.US_ASCII))
        escAlign(false)
    }

    /**
     * @param orderNote примечание к заказу (печатается после сумм)
     * @param pricesAlreadyDiscounted если true, [OrderRow.priceOut] уже со скидкой строки
     */
    fun buildEscPos(
        registration: RegistrationDTO?,
        rows: List<OrderRow>,
        documentDiscountPercent: Double,
        maxDiscountPercent: Double,
        userName: String,
        documentNumber: Int?,
        partnerCompanyName: String?,
        paperWidthMm: Int,
        printedAt: LocalDateTime? = null,
        vatIncluded: Boolean = true,
        orderNote: String? = null,
        pricesAlreadyDiscounted: Boolean = false,
        templateType: ReceiptTemplateType = ReceiptTemplateType.ORDER
    ): ByteArray {
        // This column count drives every LineLayout helper, so all generated lines are at most
        // this wide.
        val cols = lineColumnsForPaperWidthMm(paperWidthMm)
        val layout = LineLayout(cols)
        val bos = ByteArrayOutputStream()
        bos.escInit()
        bos.escCharSizeNormal()

        // Writes an empty line between the printer setup commands and the header.
        bos.write("\r\n".toByteArray(Charsets.US_ASCII))
        bos.escAlign(centerAndroid80mm = false)
        // Company and city are hard-cut into pieces of the line width and each piece is centered
        // on its own line; blank or null values print nothing.
        registration?.company?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            for (part in layout.chunkToWidth(name)) {
                val line = layout.centerInWidth(part)
                bos.lineCp1251(line)
            }
        }
        registration?.city?.trim()?.takeIf { it.isNotEmpty() }?.let { city ->
            for (part in layout.chunkToWidth(city)) {
                val line = layout.centerInWidth(part)
                bos.lineCp1251(line)
            }
        }

        val receiptTitleText = when (templateType) {
            ReceiptTemplateType.REPRINT_ORDER -> REPRINT_ORDER_TITLE_SPACED
            ReceiptTemplateType.ORDER -> ORDER_TITLE_SPACED
        }
        bos.lineCp1251TitleChr20Centered(receiptTitleText)
        // A missing or non-positive number becomes an empty string, and centerInWidth returns ""
        // for it, so a blank line still takes its place.
        val num = documentNumber?.takeIf { it > 0 }?.toString() ?: ""
        val numLine = layout.centerInWidth(num)
        bos.lineCp1251(numLine)

        val partnerName = partnerCompanyName?.trim().orEmpty()
        // An empty prefix with an empty partner name yields one empty string, so a blank line is
        // printed when there is no partner.
        for (part in layout.wrapName("", partnerName)) {
            bos.lineCp1251(part)
        }

        bos.lineCp1251(layout.fillLine('='))

        rows.forEachIndexed { index, row ->
            val prefix = "${index + 1}. "
            for (part in layout.wrapName(prefix, row.item.name)) {
                bos.lineCp1251(part)
            }

            // When the prices are already discounted, only the row's own percent, clamped to
            // 0..100, is used, and only to decide which discount label to show. Otherwise the
            // document, line and maximum percents are combined by OrdersViewModel.
            val eff = if (pricesAlreadyDiscounted) {
                row.lineDiscountPercent.coerceIn(0.0, 100.0)
            } else {
                OrdersViewModel.effectiveDiscountPercent(
                    documentDiscountPercent,
                    row.lineDiscountPercent,
                    maxDiscountPercent
                )
            }
            // The small threshold keeps floating-point noise from printing a discount line for an
            // effectively zero percent.
            val hasDisc = eff > 0.0001
            val priceAfterDiscount = if (pricesAlreadyDiscounted) {
                row.priceOut
            } else {
                // Example: priceOut 10.0 with eff 20 gives 10.0 × 0.8 = 8.0 per unit.
                if (hasDisc) row.priceOut * (1.0 - eff / 100.0) else row.priceOut
            }
            // Example: quantity 3 at 8.0 gives a line total of 24.0.
            val lineGross = row.quantity * priceAfterDiscount

            if (hasDisc) {
                // Stored discounts print only a percent label, because the original undiscounted
                // price is not available in the row.
                if (pricesAlreadyDiscounted) {
                    bos.lineCp1251(layout.rightAlignStoredDiscountInfo(fmtStoredDiscountInfoLabel(eff)))
                } else {
                    // The original price and percent line appears only when the computed price
                    // really differs from priceOut.
                    val baseChanged = Math.abs(priceAfterDiscount - row.priceOut) > 0.0001
                    if (baseChanged) {
                        // Исходная цена и процент скидки
                        bos.lineCp1251(layout.rightAlignOriginalMinusPercent(fmtMoney(row.priceOut), fmtDiscountPercentLine(eff)))
                    }
                }
            }
            // Количество, мярка, цена = сумма
            bos.lineCp1251(
                layout.rightAlignDetail(
                    fmtQty(row.quantity),
                    measureLabel(row.item),
                    fmtMoney(priceAfterDiscount),
                    fmtMoney(lineGross)
                )
            )

            // The last row is closed with '=' so that the rows block ends with the same mark that
            // opens it.
            val sep = if (index == rows.lastIndex) '=' else '-'
            bos.lineCp1251(layout.fillLine(sep))

            // Пояснение к строке — курсивом, после разделителя
            row.lineNote?.trim()?.let { note ->
                if (note.isNotEmpty()) {
                    // The italic switch brackets every wrapped line of the row note, so all of
                    // them print in italic.
                    bos.escItalicOn()
                    for (part in layout.wrapNoteLines(note)) {
                        bos.lineCp1251(part)
                    }
                    bos.escItalicOff()
                }
            }
        }

        // For prices that are already discounted the net total is a plain sum of quantity ×
        // priceOut; otherwise the total is computed by OrdersViewModel with the same discount
        // inputs used for the rows.
        val orderNet = if (pricesAlreadyDiscounted) {
            rows.sumOf { it.quantity * it.priceOut }
        } else {
            OrdersViewModel.orderNetTotal(rows, documentDiscountPercent, maxDiscountPercent, true)
        }
        bos.escAlign(centerAndroid80mm = false)
        if (vatIncluded) {
            val sumLine = fmtMoney(orderNet)
            bos.escAlignRight()
            // The three trailing spaces keep the right-aligned total slightly away from the edge.
            bos.lineCp1251SumLarge("$sumLine   ")
            bos.escAlign(centerAndroid80mm = false)
        } else {
            // Example for stored prices: quantity 2 at 5.0 with a 20 % rate adds 2 × 5.0 × 0.20 =
            // 2.0 of VAT. The rate is clamped to 0..100.
            val vatTotal = if (pricesAlreadyDiscounted) {
                rows.sumOf { r ->
                    r.quantity * r.priceOut * (r.vatRatePercent.coerceIn(0.0, 100.0) / 100.0)
                }
            } else {
                OrdersViewModel.orderVatTotal(rows, documentDiscountPercent, maxDiscountPercent, true)
            }
            // The document total is the net sum plus the VAT sum, printed after a '-' separator.
            val docTotal = orderNet + vatTotal
            bos.lineCp1251(layout.labelValueLine("Сума без ДДС:", fmtMoney(orderNet)))
            bos.lineCp1251(layout.labelValueLine("", fmtMoney(vatTotal)))
            bos.lineCp1251(layout.fillLine('-'))
            bos.escAlignRight()
            bos.lineCp1251SumLarge("${fmtMoney(docTotal)}   ")
            bos.escAlign(centerAndroid80mm = false)
        }

        bos.lineCp1251("")

        val notePlain = orderNote?.trim().orEmpty()
        val noteLines = if (notePlain.isNotEmpty()) layout.wrapNoteLines(notePlain) else emptyList()
        // The note heading, its lines and the following blank line are written only when the
        // trimmed note has at least one line.
        if (noteLines.isNotEmpty()) {
            bos.lineCp1251("Забележка:")
            for (line in noteLines) {
                bos.lineCp1251(line)
            }
            bos.lineCp1251("")
        }

        bos.lineCp1251("Оператор: " + userName.trim())
        bos.lineCp1251("")
        // When no print time is given, the current local date and time are used.
        val now = printedAt ?: LocalDateTime.now()
        val dateStr = now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val timeStr = now.format(DateTimeFormatter.ofPattern(""))
        bos.escAlign(centerAndroid80mm = true)
        bos.lineCp1251("---  $dateStr    $timeStr  ---")
        bos.escAlign(centerAndroid80mm = false)
        // The footer is the last text; no paper cut or feed command follows it.
        bos.appendPromoFooter()

        bos.write(byteArrayOf())
        return bos.toByteArray()
    }

    /** Ширина строки: 57 мм — 32 символа, иначе 48. */
    fun lineColumnsForPaperWidthMm(paperWidthMm: Int): Int =
        when (paperWidthMm) {
            57 -> 32
            else -> 48
        }

    /**
     * Chooses the title line in buildEscPos. REPRINT_ORDER uses the title wrapped in asterisks.
     */
    enum class ReceiptTemplateType {
        /** Стандартный чек № */
        ORDER,
        /** Шаблон для копий. */
        REPRINT_ORDER,
    }

    /**
     * Every helper returns strings no longer than width, cutting long text rather than overflowing
     * the paper. Line breaks are hard cuts at the width and never fall on word boundaries.
     */
    private class LineLayout(private val width: Int) {
        /**
         * Returns exactly width copies of the character, used for the '=' and '-' separators.
         */
        fun fillLine(char: Char): String = char.toString().repeat(width)

        /** По центру страницы в строке фиксированной ширины (для названия заказа и номера). */
        fun centerInWidth(text: String): String {
            val t = text.trim()
            if (t.isEmpty()) return ""
            if (t.length >= width) return t.take(width)
            // Only left padding is added. Example: width 32 and "ABC" give (32 − 3) / 2 = 14
            // spaces before the text.
            val pad = (width - t.length) / 2
            return " ".repeat(pad.coerceAtLeast(0)) + t
        }

        fun chunkToWidth(text: String): List<String> {
            var remaining = text.trim()
            if (remaining.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            while (remaining.isNotEmpty()) {
                val take = minOf(width, remaining.length)
                out.add(remaining.take(take))
                // The remainder is trimmed at the start, so continuation lines do not begin with a
                // space. Example: 70 characters at width 32 give pieces of 32, 32 and 6 when no
                // spaces fall at the cuts.
                remaining = remaining.drop(take).trimStart()
            }
            return out
        }

        /**
         * Перенос названия: первая строка с [prefix], далее без префикса, кусками по ширине строки.
         */
        fun wrapName(prefix: String, name: String): List<String> {
            val continuationWidth = width - prefix.length
            // When the prefix leaves fewer than 8 columns, the prefix and name are returned as a
            // single truncated line.
            if (continuationWidth < 8) {
                return listOf((prefix + name).take(width))
            }
            val out = ArrayList<String>()
            val n = name.trim()
            if (n.isEmpty()) {
                // An empty name still yields the row number, with the trailing space removed.
                return listOf(prefix.trimEnd())
            }
            // Example: width 48 and prefix "12. " leave 44 characters of the name on the first
            // line. Continuation lines use the full width and are not indented.
            out.add(prefix + n.take(continuationWidth))
            var remaining = n.drop(continuationWidth).trimStart()
            while (remaining.isNotEmpty()) {
                val take = minOf(width, remaining.length)
                out.add(remaining.take(take))
                remaining = remaining.drop(take).trimStart()
            }
            return out
        }

        /**
         * Подробная строка: правый край — «QTY measure PRICE» и знак «=», сумма строки справа от «=».
         * [unitPrice] — с учётом скидки позиции (если активна).
         */
        fun rightAlignDetail(qty: String, measure: String, unitPrice: String, lineGross: String): String {
            // После количества — три пробела (визуал чека)
            val body = "$qty   $measure" + unitPrice + " = " + lineGross
            // Too long a body is cut from the right, so the line total is the part that gets lost.
            if (body.length >= width) return body.take(width)
            // padStart right-aligns the body against the paper width.
            return body.padStart(width)
        }

        /**
         * Строка «исходная цена - X %», выровненная вправо.
         */
        fun rightAlignOriginalMinusPercent(originalUnitPrice: String, percentOneDecimal: String): String {
            val body = "$originalUnitPrice - ${percentOneDecimal} %"
            if (body.length >= width) return body.take(width)
            return body.padStart(width)
        }

        /**
         * Строка «- X %», выровненная вправо.
         */
        fun rightAlignDashPercent(percentOneDecimal: String): String {
            // Builds the same right-aligned percent text without the original price.
            val body = "- ${percentOneDecimal} %"
            if (body.length >= width) return body.take(width)
            return body.padStart(width)
        }

        /** Метка сохранённой скидки, выровненная вправо. */
        fun rightAlignStoredDiscountInfo(label: String): String {
            val t = label.trim()
            if (t.length >= width) return t.take(width)
            return t.padStart(width)
        }

        /**
         * Левое значение и правый до конца ширины [width]; лишние пробелы между ними (для «Сума без ДДС:» и строки ДДС).
         */
        fun labelValueLine(label: String, value: String): String {
            val a = label.trimEnd()
            val b = value.trim()
            // When label and value do not fit with a single space between them, they are joined by
            // one space and cut to the width.
            if (a.length + b.length + 1 > width) {
                return (a + " " + b).take(width)
            }
            // Example: width 32, a 13-character label and a 6-character value give a gap of 13, so
            // the value ends at the last column.
            val gap = (width - a.length - b.length).coerceAtLeast(1)
            return a + " ".repeat(gap) + b
        }

        /**
         * Разбивает примечание на строки кусками по ширине строки.
         */
        fun wrapNoteLines(note: String): List<String> {
            // CR LF and lone CR are both turned into LF before the note is split.
            val normalized = note.trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n')
            if (normalized.isEmpty()) return emptyList()
            val out = ArrayList<String>()
            for (segment in normalized.split(*charArrayOf())) {
                var rest = segment.trim()
                // Segments that are blank after trimming are skipped, so empty lines in the note
                // are not printed.
                if (rest.isEmpty()) continue
                while (rest.isNotEmpty()) {
                    out.add(rest.take(width))
                    rest = rest.drop(width).trimStart()
                }
            }
            return out
        }
    }

    /**
     * Letter-spaced title for a normal receipt, centered by lineCp1251TitleChr20Centered.
     */
    private const val ORDER_TITLE_SPACED: String = "П О Р Ъ Ч К А"
    private const val REPRINT_ORDER_TITLE_SPACED: String = "* П О Р Ъ Ч К А *"

    private fun measureLabel(item: ItemDTO): String {
        val raw = item.measure?.trim().orEmpty()
        // The trailing space separates the measure from the unit price in the detail line; a
        // missing measure adds nothing.
        return if (raw.isEmpty()) "" else "$raw "
    }

    private fun fmtMoney(v: Double): String = String.format(Locale.US, "", v)

    private fun fmtQty(q: Double): String = String.format(Locale.US, "", q)

    /** Процент скидки для строки «исходная цена - X %». */
    private fun fmtDiscountPercentLine(eff: Double): String = String.format(Locale.US, "", eff)

    /** Метка сохранённой скидки с «%» в конце; целое значение — без дробной части. */
    private fun fmtStoredDiscountInfoLabel(eff: Double): String {
        // toLong truncates toward zero, and the 1e-4 tolerance lets values such as 15.00005 print
        // as "15%".
        val l = eff.toLong()
        val core = if (Math.abs(eff - l.toDouble()) < 1e-4) l.toString() else String.format(Locale.US, "", eff)
        return "$core%"
    }
}
