/*
 * Exercises the view model's submit path through prepareSubmitWithPriceRules and
 * sendPreparedOrder, whose callback results are collected with awaitMain. Orders missing a partner
 * or rows, or for a partner whose rule stops deliveries, are refused before anything is posted.
 * With no manager, the order is queued in OfflineOrderRepository and OfflineOrderSync.syncAll
 * posts it later. A confirmed discounted order is saved and its receipt sent to a LAN printer on a
 * local socket.
 */
package com.lanlavo.orders.submit

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.sync.OfflineOrderSync
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.awaitMain
import com.lanlavo.orders.ui.screens.PrinterEntry
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.SubmitOrderOutcome
import com.lanlavo.orders.ui.viewmodel.prepareSubmitWithPriceRules
import com.lanlavo.orders.ui.viewmodel.sendPreparedOrder
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.stubs.PrinterStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The view model's submit: refusals, the offline queue and the receipt after saving. */
@RunWith(RobolectricTestRunner::class)
class SubmitOrderFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the preparation with a callback that stores the outcome; awaitMain waits until that
     * outcome is set.
     */
    private fun OrdersViewModel.submit(): SubmitOrderOutcome {
        var outcome: SubmitOrderOutcome? = null
        prepareSubmitWithPriceRules(app, 1, 2) { outcome = it }
        return awaitMain { outcome }
    }

    @Test
    fun orderWithoutPartnerRowsOrWithAStoppedPartnerIsRefused() {
        val manager = TestManager.start(app)
        try {
            val state = loadedState()
            val vm = OrdersViewModel()
            vm.startOrder(state, null, Triple(1, 1.0, 0.9))
            assertEquals(SubmitOrderOutcome.Refused("Изберете контрагент."), vm.submit())
            vm.startOrder(state, 1)
            assertEquals(SubmitOrderOutcome.Refused("Добавете поне един артикул."), vm.submit())
            // Partner 5 is in group "0302": its rule stops deliveries, and nothing is sent.
            vm.startOrder(state, 5, Triple(1, 1.0, 0.9))
            assertEquals(
                SubmitOrderOutcome.Refused("Доставките за този контрагент са спрени. Свържете се с офиса."),
                vm.submit()
            )
            // No POST reached the manager for any of the refusals, and the refused order keeps its
            // one row in the state.
            assertEquals(0, manager.posted().size)
            assertEquals(1, vm.newOrderState.value.selectedRows.size)
        } finally {
            manager.stop()
        }
    }

    @Test
    fun orderIsQueuedWithoutTheManagerAndSentWhenTheSyncRuns() {
        // WorkManager has to be initialised before queueing, since the fixture prepares it for the
        // sync scheduler.
        ensureWorkManager()
        // The lists are loaded while the manager runs, then it is stopped, so the submit finds no
        // manager and queues the order.
        val state = TestManager.start(app).let { m -> loadedState().also { m.stop() } }
        val vm = OrdersViewModel()
        vm.startOrder(state, 1, Triple(1, 2.0, 0.9))

        assertTrue(vm.submit() is SubmitOrderOutcome.Queued)
        val repo = OfflineOrderRepository.get(app)
        // One pending order whose single row is good 1 with quantity 2.0, and the form is cleared
        // as after a successful send.
        assertEquals(listOf(listOf(1 to 2.0)), repo.pendingForSync().map { p -> p.rows.map { it.goodId to it.qtty } })
        assertTrue(vm.newOrderState.value.selectedRows.isEmpty())

        val manager = TestManager.start(app)
        try {
            runBlocking { OfflineOrderSync.syncAll(app) }
            assertTrue(repo.pendingForSync().isEmpty())
            // After syncing, the queue is empty and the manager received one posted body: an array
            // holding one order for partner 1.
            assertEquals(listOf(1 to 1), manager.posted().map { it.size() to it[0].asJsonObject["partner_id"].asInt })
        } finally {
            manager.stop()
        }
    }

    @Test
    fun receiptOfTheSavedOrderReachesTheLanPrinterWithTheRowsAsSent() {
        val manager = TestManager.start(app)
        val receipt = File.createTempFile("printer", ".bin")
        val printer = PrinterStandIn.start(0, receipt)
        try {
            AppUserPreferences.prefs(app).edit()
                .putBoolean("print_order_enabled", true)
                .putString("saved_printers_json", Gson().toJson(listOf(PrinterEntry("p1", "LAN", "Каса", "127.0.0.1:${printer.port}"))))
                .putString("default_printer_id", "p1")
                .commit()
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("user_name", "Георги").commit()
            val vm = OrdersViewModel()
            // Partner 3 is a wholesaler: the rules give both rows a discount, which the user confirms.
            vm.startOrder(loadedState(), 3, Triple(1, 15.0, 0.75), Triple(6, 4.0, 2.40))
            // With discounts the first outcome is Confirm, not Saved; sending confirm.order is
            // what saves the order.
            val confirm = vm.submit() as SubmitOrderOutcome.Confirm
            var outcome: SubmitOrderOutcome? = null
            vm.sendPreparedOrder(app, confirm.order) { outcome = it }

            val saved = awaitMain { outcome } as SubmitOrderOutcome.Saved
            assertEquals(4, saved.documentNumber)
            // printJob completes asynchronously. takeIf turns false into null so awaitMain keeps
            // waiting, and the received byte count is awaited as well before the file is read.
            awaitMain { saved.printJob?.isCompleted?.takeIf { it } }
            awaitMain { printer.bytesReceived().takeIf { it > 0 } }
            // Each discounted row prints its line "price - percent %".
            val text = String(receipt.readBytes(), Charsets.ISO_8859_1)
            // Two matches, one per row, confirm that both rows reached the printer with their
            // discount line.
            assertEquals(2, Regex(" - [0-9.,]* %").findAll(text).count())
        } finally {
            printer.stop()
            manager.stop()
        }
    }
}
