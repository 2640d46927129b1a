package com.lanlavo.orders.orders

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.gson.Gson
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.OrderDetailScreen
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 10: the order detail, repeat order and reprint, with the stand-in as the manager. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Order for partner 3 with a note and a rule: 10 of good 1 and 4 of good 2; its sale: 10 of 1, 3 of 2 and 2 of good 4. */
    private fun postOrderAndSale(): Int {
        val doc = post(documentRows(19, 3, Triple(1, 10.0, 0.9), Triple(2, 4.0, 1.4), note = "Спешно", rules = listOf("Търговци на едро −5%")))
        post(documentRows(2, 3, Triple(1, 10.0, 0.9), Triple(2, 3.0, 1.4), Triple(4, 2.0, 3.2)))
        return doc
    }

    private fun showDetail(vm: OrdersViewModel, doc: Int) = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "orders") {
            composable("orders") { Text("Поръчки") }
            composable("new_order") { Text("Нова поръчка") }
            composable("order_detail/{documentNumber}", arguments = listOf(navArgument("documentNumber") { type = NavType.IntType })) {
                OrderDetailScreen(nav, it.arguments!!.getInt("documentNumber"), vm)
            }
        }
        LaunchedEffect(Unit) { nav.navigate("order_detail/$doc") }
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun detailShowsTotalsNoteRulesTicksAndSaleOnlyLine() {
        val manager = TestManager.start(app)
        try {
            val doc = postOrderAndSale()
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("vat_included", false).commit()
            val vm = OrdersViewModel()
            showDetail(vm, doc)
            waitForText("Търговци на едро −5%")
            compose.onNodeWithText("Едрото БГ АД").assertExists()
            // 10 × 0.90 + 4 × 1.40 = 14.60 without VAT, 20% VAT 2.92, 17.52 in all.
            compose.onNodeWithText("Сума без ДДС:").assertExists()
            compose.onNodeWithText("14.60").assertExists()
            compose.onNodeWithText("2.92").assertExists()
            compose.onNodeWithText("17.52").assertExists()
            compose.onNodeWithText("Спешно").assertExists()
            // Good 1 was sold in full (one tick); good 4 was sold without being ordered.
            compose.waitUntil(20_000) { vm.ordersState.value.orderSaleMatches[doc] != null }
            val list = compose.onNode(hasScrollAction())
            list.performScrollToNode(hasText("Продадено : 10.000"))
            assertEquals(1, compose.onAllNodesWithContentDescription("Съвпада").fetchSemanticsNodes().size)
            list.performScrollToNode(hasText("Продадено : 2.000"))
            waitForText("Портокалов сок 1 л", substring = true)
        } finally {
            manager.stop()
        }
    }

    @Test
    fun repeatOrderOpensTheNewOrderWithTheDocumentsRows() {
        val manager = TestManager.start(app)
        try {
            val doc = postOrderAndSale()
            val vm = OrdersViewModel()
            showDetail(vm, doc)
            waitForText("Едрото БГ АД")
            compose.onNodeWithText("Опции").performClick()
            compose.onNodeWithText("Повтори поръчката").performClick()
            waitForText("Нова поръчка")
            assertEquals(
                listOf(1 to 10.0, 2 to 4.0),
                vm.newOrderState.value.selectedRows.map { it.item.id to it.quantity }
            )
        } finally {
            manager.stop()
        }
    }

    private fun orderRows(doc: Int): List<OperationDTO> = runBlocking {
        RetrofitClient.getApiService().getOperations(OperationType.ORDER, documentNumber = doc).body().orEmpty()
    }

    private fun reprint(vm: OrdersViewModel, doc: Int, rows: List<OperationDTO>): String {
        var message: String? = null
        vm.reprintOrderReceipt(app, doc, rows, "Едрото БГ АД", null) { message = it }
        return awaitMain { message }
    }

    @Test
    fun reprintSendsTheOrdersRowsToTheLanPrinter() {
        val manager = TestManager.start(app)
        val file = File.createTempFile("printer", ".bin")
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
            assertEquals("Няма избран принтер в настройки.", reprint(vm, doc, orderRows(doc)))
            AppUserPreferences.prefs(app).edit().putBoolean("print_order_enabled", true).commit()
            assertEquals("Няма избран принтер в настройки.", reprint(vm, doc, orderRows(doc)))
        } finally {
            manager.stop()
        }
    }
}
