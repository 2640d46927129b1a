/*
 * Saves a printer list with persistPrinters and reads it back with loadPrinters from the user
 * preferences. It then checks how resolveThermalPrinter turns the entry picked by
 * default_printer_id into a ResolvedThermalPrinter with connection type, address, protocol, code
 * page and paper width. The second test covers the null results: a chosen id that is absent from
 * the list, and stored list text that no longer parses.
 */
package com.lanlavo.orders.settings

import com.google.gson.Gson
import com.lanlavo.orders.ui.screens.PrinterEntry
import com.lanlavo.orders.ui.screens.loadPrinters
import com.lanlavo.orders.ui.screens.persistPrinters
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.resolveThermalPrinter
import com.lanlavo.orders.util.AppUserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterListPersistenceTest {
    private val prefs = AppUserPreferences.prefs(RuntimeEnvironment.getApplication())
    private val lan = PrinterEntry("p1", "LAN", "Каса", "127.0.0.1:9100", paperWidthMm = 57, escPosProfile = "RONGTA")
    /**
     * Unlike lan, bt sets protocol and code page directly and passes no paper width; the second
     * assertion expects it to resolve to 79 mm.
     */
    private val bt = PrinterEntry("p2", "BLUETOOTH", "DPP", "00:11:22:33:44:55", escPosProtocol = "DATECS", escPosCodePage = "MIK")

    @Test
    fun savedListIsReadBackAndTheChosenPrinterResolved() {
        persistPrinters(prefs, Gson(), listOf(lan, bt))
        prefs.edit().putString("default_printer_id", "p1").commit()

        assertEquals(listOf(lan, bt), loadPrinters(prefs, Gson()))
        // A printer with only the old profile takes protocol and code page from it.
        assertEquals(
            OrdersViewModel.ResolvedThermalPrinter("LAN", "127.0.0.1:9100", "RAW", "CP1251_RONGTA", 57),
            OrdersViewModel().resolveThermalPrinter(prefs),
        )
        prefs.edit().putString("default_printer_id", "p2").commit()
        assertEquals(
            OrdersViewModel.ResolvedThermalPrinter("BLUETOOTH", "00:11:22:33:44:55", "DATECS", "MIK", 79),
            OrdersViewModel().resolveThermalPrinter(prefs),
        )
    }

    @Test
    fun noPrinterWhenTheChosenOneIsGoneOrTheListIsUnreadable() {
        persistPrinters(prefs, Gson(), listOf(bt))
        prefs.edit().putString("default_printer_id", "p1").commit()
        assertNull(OrdersViewModel().resolveThermalPrinter(prefs))

        // The list key is overwritten with text that is not JSON. loadPrinters is expected to
        // return an empty list instead of failing, so even a default id that is still set resolves
        // to nothing.
        prefs.edit().putString("saved_printers_json", "{broken").putString("default_printer_id", "p2").commit()
        assertEquals(emptyList<PrinterEntry>(), loadPrinters(prefs, Gson()))
        assertNull(OrdersViewModel().resolveThermalPrinter(prefs))
    }
}
