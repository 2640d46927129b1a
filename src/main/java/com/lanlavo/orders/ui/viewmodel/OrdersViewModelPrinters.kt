package com.lanlavo.orders.ui.viewmodel

import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.orders.ui.screens.loadPrinters
import com.lanlavo.orders.ui.screens.resolvedCodePage
import com.lanlavo.orders.ui.screens.resolvedProtocol
import com.lanlavo.orders.util.ThermalEscPosProfile

/**
 * The printer chosen in the settings: `default_printer_id` looked up among `saved_printers_json`.
 * Null when none is chosen or the chosen one is no longer in the list.
 */
fun OrdersViewModel.resolveThermalPrinter(userPrefs: SharedPreferences): OrdersViewModel.ResolvedThermalPrinter? {
    val id = userPrefs.getString("default_printer_id", null)?.trim().orEmpty()
    if (id.isEmpty()) return null
    val sel = loadPrinters(userPrefs, Gson()).firstOrNull { it.id == id } ?: return null
    return OrdersViewModel.ResolvedThermalPrinter(
        type = sel.type,
        address = sel.address,
        protocol = resolvedProtocol(sel),
        codePage = resolvedCodePage(sel),
        paperMm = ThermalEscPosProfile.normalizePaperMm(sel.paperWidthMm),
    )
}
