/*
 * Tests reprintOrderReceipt on OrdersViewModel, with a manager from TestManager. The first test
 * also starts a PrinterStandIn that listens on a local port and writes what it receives to a
 * temporary file. Settings stored through AppUserPreferences decide whether order printing is on
 * and which saved printer is the default. The message passed to the callback tells the outcome,
 * and each test checks it.
 */
package com.lanlavo.orders.orders

import com.google.gson.Gson
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.awaitMain
import com.lanlavo.orders.ui.screens.PrinterEntry
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.reprintOrderReceipt
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.stubs.PrinterStandIn
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The order reprinted from the detail, to the LAN printer stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrderReprintTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the document's ORDER rows back from the manager, or an empty list when the body is
     * null.
     */
    private fun orderRows(doc: Int): List<OperationDTO> = runBlocking {
        RetrofitClient.getApiService().getOperations(OperationType.ORDER, documentNumber = doc).body().orEmpty()
    }

    /**
     * The callback stores the message, and awaitMain polls until it is non-null, so the call
     * returns the outcome text once the reprint has finished.
     */
    private fun reprint(vm: OrdersViewModel, doc: Int, rows: List<OperationDTO>): String {
        var message: String? = null
        vm.reprintOrderReceipt(app, doc, rows, "Едрото БГ АД", null) { message = it }
        return awaitMain { message }
    }

    @Test
    fun reprintSendsTheOrdersRowsToTheLanPrinter() {
        val manager = TestManager.start(app)
        val file = File.createTempFile("printer", ".bin")
        // Port 0 lets the system pick a free port; printer.port then gives the real port for the
        // saved address.
        val printer = PrinterStandIn.start(0, file)
        try {
            val doc = postOrderAndSale()
            AppUserPreferences.prefs(app).edit()
                .putBoolean("print_order_enabled", true)
                .putString("saved_printers_json", Gson().toJson(listOf(PrinterEntry("p1", "LAN", "Каса", "127.0.0.1:${printer.port}"))))
                .putString("default_printer_id", "p1")
                .commit()
            assertEquals("Успешен печат", reprint(OrdersViewModel(), doc, orderRows(doc)))
            // The receipt is whole once the operator line after the note has come.
            val receipt = awaitMain { String(file.readBytes(), Charset.forName("windows-1251")).takeIf { "Оператор:" in it } }
            // Both order rows are printed with numbers, followed by the order's note.
            assertTrue(receipt.contains("1. Минерална вода 0.5 л"))
            assertTrue(receipt.contains("2. Минерална вода 1.5 л"))
            assertTrue(receipt.contains("Спешно"))
        } finally {
            printer.stop()
            manager.stop()
        }
    }

    @Test
    fun reprintWithPrintingOffOrNoPrinterGivesTheNotice() {
        val manager = TestManager.start(app)
        try {
            val doc = postOrderAndSale()
            val vm = OrdersViewModel()
            // Printing is off unless the settings turn it on, so the first call stops at that
            // setting; once printing is on, the missing default printer gives the second notice,
            // so the settings are checked in that order.
            assertEquals("Печатът на поръчката е изключен в настройки.", reprint(vm, doc, orderRows(doc)))
            AppUserPreferences.prefs(app).edit().putBoolean("print_order_enabled", true).commit()
            assertEquals("Няма избран принтер в настройки.", reprint(vm, doc, orderRows(doc)))
        } finally {
            manager.stop()
        }
    }
}
