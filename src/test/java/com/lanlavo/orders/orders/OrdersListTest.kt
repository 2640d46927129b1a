/*
 * Compose test of OrdersListScreen with an OrdersViewModel, a manager from TestManager and one
 * order in the offline queue. The detail route shows bare text, so tapping an order shows whether
 * navigation reached the right document.
 */
package com.lanlavo.orders.orders

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.OrdersListScreen
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The orders list with the stand-in as the manager. */
@RunWith(RobolectricTestRunner::class)
class OrdersListTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun listShowsPostedOrderWithItsSaleMarkThePendingOneAndOpensTheDetail() {
        val manager = TestManager.start(app)
        try {
            // Partner 3's order, then a sale of the very same rows, so the pair matches exactly.
            val doc = post(documentRows(OperationType.ORDER, 3, Triple(1, 5.0, 0.9), Triple(2, 2.0, 1.4)))
            post(documentRows(OperationType.SALE, 3, Triple(1, 5.0, 0.9), Triple(2, 2.0, 1.4)))
            // Queued for partner 1 and not posted, so the list shows it as waiting to be sent.
            OfflineOrderRepository.get(app).enqueue(documentRows(OperationType.ORDER, 1, Triple(3, 2.0, 2.6)))
            val vm = OrdersViewModel()
            compose.setContent {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "orders") {
                    composable("orders") { OrdersListScreen(nav, vm) }
                    // No argument type is given, so documentNumber is read as a string.
                    composable("order_detail/{documentNumber}") { Text("Детайл ${it.arguments?.getString("documentNumber")}") }
                }
            }
            // The tick appears only after the sale matches have loaded, so the checks below wait
            // on it.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Съвпада").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Едрото БГ АД").assertExists()
            // 7.30 is the posted order's total: 5 × 0.90 + 2 × 1.40 = 4.50 + 2.80.
            compose.onNodeWithText("7.30").assertExists()
            compose.onNodeWithText("Чака изпращане").assertExists()
            // 5.20 is the queued order's 2 × 2.60.
            compose.onNodeWithText("5.20").assertExists()

            compose.onNodeWithText("Поръчка #$doc").performClick()
            // The detail text with this document number shows that the tap opened this order.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Детайл $doc").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            manager.stop()
        }
    }
}
