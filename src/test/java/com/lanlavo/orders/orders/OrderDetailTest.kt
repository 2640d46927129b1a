/*
 * Compose tests of OrderDetailScreen, fed by an OrdersViewModel that reads from the manager
 * TestManager starts. Each test posts an order and its sale through postOrderAndSale and stops the
 * manager in finally. showDetail hosts the screen in a small NavHost whose other routes show bare
 * text, so leaving the screen can be seen as a text. waitForText polls the semantics tree because
 * the rows load asynchronously. One test checks totals, note, rule name, match ticks and the
 * sale-only row; the other follows the repeat-order menu into the new order.
 */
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
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.awaitMain
import com.lanlavo.orders.ui.screens.OrderDetailScreen
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The order detail and repeat order, with the stand-in as the manager. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The start destination is "orders" and the LaunchedEffect navigates once after the first
     * composition, so the detail sits on top of a real back stack entry; documentNumber is typed
     * IntType so that getInt can read it.
     */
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

    /**
     * Waits up to 20 seconds for at least one node with the text; with substring set to true, a
     * part of a longer text is enough.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun detailShowsTotalsNoteRulesTicksAndSaleOnlyLine() {
        val manager = TestManager.start(app)
        try {
            val doc = postOrderAndSale()
            // Written and committed before the screen is shown, so the detail shows the sum
            // without VAT, the VAT and the total as the checks below expect.
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("vat_included", false).commit()
            val vm = OrdersViewModel()
            showDetail(vm, doc)
            // The rule name and the partner name appear only after the order's rows have loaded,
            // so the totals checked next are already there.
            waitForText("Търговци на едро −5%")
            waitForText("Едрото БГ АД")
            // 10 × 0.90 + 4 × 1.40 = 14.60 without VAT, 20% VAT 2.92, 17.52 in all.
            compose.onNodeWithText("Сума без ДДС:").assertExists()
            compose.onNodeWithText("14.60").assertExists()
            compose.onNodeWithText("2.92").assertExists()
            compose.onNodeWithText("17.52").assertExists()
            compose.onNodeWithText("Спешно").assertExists()
            // Good 1 was sold in full (one tick); good 4 was sold without being ordered.
            awaitMain { vm.ordersState.value.orderSaleMatches[doc] }
            // Taken once the order-sale match for this document is in the state, since the ticks
            // are drawn from it; the only node with a scroll action is the detail list.
            val list = compose.onNode(hasScrollAction())
            // Good 1 was ordered 10 and sold 10.000, so its row carries the one "Съвпада" tick;
            // good 2, with 4 ordered and 3 sold, has none.
            list.performScrollToNode(hasText("Продадено : 10.000"))
            assertEquals(1, compose.onAllNodesWithContentDescription("Съвпада").fetchSemanticsNodes().size)
            // Good 4 has a sold quantity of 2.000 and no ordered row; its name is then awaited as
            // part of that line.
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
            // The repeat entry exists only inside the options menu, so the menu is opened first.
            compose.onNodeWithText("Опции").performClick()
            compose.onNodeWithText("Повтори поръчката").performClick()
            // The text of the new_order route shows that the screen navigated.
            waitForText("Нова поръчка")
            // The selected rows copy the order's rows, 10 of good 1 and 4 of good 2, and not the
            // sale's 3 of good 2 or its good 4.
            assertEquals(
                listOf(1 to 10.0, 2 to 4.0),
                vm.newOrderState.value.selectedRows.map { it.item.id to it.quantity }
            )
        } finally {
            manager.stop()
        }
    }
}
