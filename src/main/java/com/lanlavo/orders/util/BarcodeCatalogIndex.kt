/*
 * Indexes every item's barcode mask templates so that a scan is checked only against likely masks.
 * Fixed masks, with no w, l or c placeholder outside the date tokens, are keyed by their
 * normalized text for direct lookup. All masks, fixed or not, are also grouped by the scan length
 * the mask expects. findTemplateMatches tries the direct lookup first and falls back to the group
 * for the scan's length. It parses each candidate and removes duplicates. The companion keeps the
 * last index and reuses it only for the identical list instance.
 */
package com.lanlavo.orders.util

import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.ui.screens.ItemTemplateBarcodeMatch
import com.lanlavo.orders.ui.screens.barcodeMaskTemplatesForItemInPriorityOrder
import com.lanlavo.orders.ui.screens.microinvestMaskScanLength
import com.lanlavo.orders.ui.screens.normalizeBarcodeScanInput
import com.lanlavo.orders.ui.screens.parseRevisionTemplateBarcode

/**
 * Каталог масок штрихкода с индексацией для быстрого сканирования.
 * Кэш привязан к текущему списку [ItemDTO] (по ссылке); [invalidate] сбрасывает его.
 */
class BarcodeCatalogIndex private constructor(
    private val byScanLength: Map<Int, List<MaskEntry>>,
    private val exactBarcodeToItems: Map<String, List<MaskEntry>>
) {
    private data class MaskEntry(val item: ItemDTO, val template: String)

    fun findTemplateMatches(scannedRaw: String): List<ItemTemplateBarcodeMatch> {
        val scanned = normalizeBarcodeScanInput(scannedRaw)
        if (scanned.isEmpty()) return emptyList()
        /**
         * A direct hit is used only if at least one of its templates parses the scan; otherwise
         * the search falls through to the length group.
         */
        val exact = exactBarcodeToItems[scanned]
        if (exact != null) {
            val out = exact.mapNotNull { e ->
                parseRevisionTemplateBarcode(e.template, scanned)?.let { parsed ->
                    ItemTemplateBarcodeMatch(e.item, e.template, parsed)
                }
            }
            if (out.isNotEmpty()) {
                // Matches count as duplicates when item id, lot, quantity (-1.0 when null) and
                // expiry are equal; distinctBy keeps the first, so the item's template priority
                // order decides which template survives.
                return out.distinctBy { m ->
                    (m.item.id to m.parsed.lot.orEmpty()) to (m.parsed.quantity ?: -1.0) to (m.parsed.expiryIso.orEmpty())
                }
            }
        }
        val out = ArrayList<ItemTemplateBarcodeMatch>()
        /**
         * A length that no mask expects gives an empty group and so an empty result.
         */
        for (entry in byScanLength[scanned.length].orEmpty()) {
            val parsed = parseRevisionTemplateBarcode(entry.template, scanned) ?: continue
            out.add(ItemTemplateBarcodeMatch(entry.item, entry.template, parsed))
        }
        return out.distinctBy { m -> (m.item.id to m.parsed.lot.orEmpty()) to (m.parsed.quantity ?: -1.0) to (m.parsed.expiryIso.orEmpty()) }
    }

    companion object {
        @Volatile
        private var cached: BarcodeCatalogIndex? = null

        @Volatile
        private var cachedItems: List<ItemDTO>? = null

        fun forItems(items: List<ItemDTO>): BarcodeCatalogIndex {
            // Compared by reference, so a new list with equal contents causes a rebuild. A list
            // changed in place keeps the old index until invalidate is called.
            if (items === cachedItems) {
                cached?.let { return it }
            }
            val index = build(items)
            cached = index
            cachedItems = items
            return index
        }

        fun invalidate() {
            cached = null
            cachedItems = null
        }

        fun build(items: List<ItemDTO>): BarcodeCatalogIndex {
            val byScanLength = mutableMapOf<Int, MutableList<MaskEntry>>()
            val exact = mutableMapOf<String, MutableList<MaskEntry>>()
            for (item in items) {
                for (raw in barcodeMaskTemplatesForItemInPriorityOrder(item)) {
                    val t = raw.trim()
                    if (t.isEmpty()) continue
                    // A fixed mask is stored in both maps, so it can still be found through its
                    // length group when the direct parse fails.
                    if (isFixedBarcodeMask(t)) {
                        val key = normalizeBarcodeScanInput(t)
                        if (key.isNotEmpty()) {
                            exact.getOrPut(key) { mutableListOf() }.add(MaskEntry(item, t))
                        }
                    }
                    val len = microinvestMaskScanLength(t)
                    byScanLength.getOrPut(len) { mutableListOf() }.add(MaskEntry(item, t))
                }
            }
            return BarcodeCatalogIndex(byScanLength, exact)
        }

        /**
         * The two-letter date tokens ey, em, ed, py, pm and pd are skipped as a unit, so their
         * letters are not read as placeholders. Any other w, l or c makes the mask variable. For
         * example, "46lot" is not fixed because of its l, while "ed123" is fixed because e and d
         * are skipped together.
         */
        private fun isFixedBarcodeMask(mask: String): Boolean {
            val lower = mask.lowercase()
            var i = 0
            while (i < lower.length) {
                if (lower.startsWith("ey", i) || lower.startsWith("em", i) || lower.startsWith("ed", i) ||
                    lower.startsWith("py", i) || lower.startsWith("pm", i) || lower.startsWith("pd", i)
                ) {
                    i += 2
                    continue
                }
                val c = lower[i]
                if (c == 'w' || c == 'l' || c == 'c') return false
                i++
            }
            // An empty mask is never treated as fixed.
            return lower.isNotEmpty()
        }
    }
}
