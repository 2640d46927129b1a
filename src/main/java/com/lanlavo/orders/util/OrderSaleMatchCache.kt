/*
 * Keeps, for each order document number, the result of matching that order against a sale, stored
 * as one JSON array string in the user preferences. Every read goes through loadWithoutCleanup,
 * which gives an empty map when nothing is stored or the text cannot be parsed. load, save and
 * cleanup then drop entries whose order day falls outside the retention window. putAll merges
 * updates over every stored entry, including expired ones, and relies on save to trim before
 * writing.
 */
package com.lanlavo.orders.util

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Результат сопоставления заказа с продажей — кэш. */
object OrderSaleMatchCache {
    /**
     * Changing this key leaves previously stored entries unreachable.
     */
    private const val KEY_JSON = "order_sale_match_cache_v1"
    private val dayFmt = DateTimeFormatter.ISO_LOCAL_DATE

    data class Entry(
        val orderDocumentNumber: Int,
        val matchLevel: OrderSaleMatchLevel,
        val saleDocumentNumber: Int?,
        val saleQtyByGood: Map<Int, Double>,
        val orderQtyByGood: Map<Int, Double>,
        /** Дата заказа yyyy-MM-dd для отсечения по 7 дням. */
        val orderDay: String,
        val updatedAtEpochMs: Long,
    )

    /**
     * Only filters the returned map; expired entries stay in storage until save or cleanup
     * rewrites it.
     */
    fun load(context: Context): Map<Int, Entry> {
        val full = loadWithoutCleanup(context)
        return full.filterValues { isWithinRetention(it.orderDay) }
    }

    fun save(context: Context, entries: Map<Int, Entry>) {
        val trimmed = entries.filterValues { isWithinRetention(it.orderDay) }
        AppUserPreferences.prefs(context).edit().putString(KEY_JSON, encode(trimmed)).apply()
    }

    /**
     * An update for an existing document number replaces the stored entry entirely.
     */
    fun putAll(context: Context, updates: Map<Int, Entry>) {
        val merged = loadWithoutCleanup(context).toMutableMap()
        merged.putAll(updates)
        save(context, merged)
    }

    fun cleanup(context: Context) {
        val full = loadWithoutCleanup(context)
        val ok = full.filterValues { isWithinRetention(it.orderDay) }
        // Rewrites storage only when at least one entry was dropped.
        if (ok.size != full.size) {
            AppUserPreferences.prefs(context).edit().putString(KEY_JSON, encode(ok)).apply()
        }
    }

    private fun loadWithoutCleanup(context: Context): Map<Int, Entry> {
        val raw = AppUserPreferences.prefs(context).getString(KEY_JSON, null) ?: return emptyMap()
        // A single malformed entry (for example a missing "doc") makes parse throw, so the whole
        // cache reads as empty.
        return runCatching { parse(raw) }.getOrDefault(emptyMap())
    }

    private fun isWithinRetention(orderDay: String): Boolean {
        val d = runCatching { LocalDate.parse(orderDay, dayFmt) }.getOrNull() ?: return false
        // Keeps today plus the six previous days: if today is the 10th, the 4th is kept and the
        // 3rd is dropped; an unparsable or empty day is always dropped.
        val cutoff = LocalDate.now().minusDays(6L)
        return !d.isBefore(cutoff)
    }

    private fun encode(map: Map<Int, Entry>): String {
        val arr = JSONArray()
        map.values.forEach { e ->
            arr.put(
                JSONObject().apply {
                    put("doc", e.orderDocumentNumber)
                    put("level", e.matchLevel.name)
                    put("saleDoc", e.saleDocumentNumber ?: JSONObject.NULL)
                    put("orderDay", e.orderDay)
                    put("updatedAt", e.updatedAtEpochMs)
                    put("saleQty", qtyToJson(e.saleQtyByGood))
                    put("orderQty", qtyToJson(e.orderQtyByGood))
                },
            )
        }
        return arr.toString()
    }

    private fun parse(raw: String): Map<Int, Entry> {
        val arr = JSONArray(raw)
        val out = mutableMapOf<Int, Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val doc = o.getInt("doc")
            // An unknown level name falls back to NoSale.
            val level = runCatching { OrderSaleMatchLevel.valueOf(o.getString("level")) }
                .getOrDefault(OrderSaleMatchLevel.NoSale)
            // A missing, zero or negative sale number becomes null.
            val saleDoc = if (o.isNull("saleDoc")) null else o.optInt("saleDoc").takeIf { it > 0 }
            out[doc] = Entry(
                orderDocumentNumber = doc,
                matchLevel = level,
                saleDocumentNumber = saleDoc,
                saleQtyByGood = qtyFromJson(o.optJSONObject("saleQty")),
                orderQtyByGood = qtyFromJson(o.optJSONObject("orderQty")),
                orderDay = o.optString("orderDay", ""),
                updatedAtEpochMs = o.optLong("updatedAt", 0L),
            )
        }
        return out
    }

    private fun qtyToJson(map: Map<Int, Double>): JSONObject =
        JSONObject().apply { map.forEach { (k, v) -> put(k.toString(), v) } }

    private fun qtyFromJson(o: JSONObject?): Map<Int, Double> {
        if (o == null) return emptyMap()
        val m = mutableMapOf<Int, Double>()
        // Keys that are not integers are skipped; non-numeric values become 0.0.
        o.keys().forEach { k -> k.toIntOrNull()?.let { m[it] = o.optDouble(k, 0.0) } }
        return m
    }

    /**
     * Returns the first ten characters, with T replaced by a space, without checking them as a
     * date; input shorter than ten characters falls back to today's ISO date.
     */
    fun orderDayFromUrt(userRealTime: String?): String {
        val d = (userRealTime?.trim().orEmpty()).replace('T', ' ').take(10)
        return if (d.length >= 10) d.substring(0, 10) else LocalDate.now().toString()
    }
}
