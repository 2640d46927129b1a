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
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.OrdersListScreen
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.loadOrders
import com.lanlavo.orders.util.OrderSaleMatchLevel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 9: the orders list with the stand-in as the manager. */
@RunWith(RobolectricTestRunner::class)
class OrdersListTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun listShowsPostedOrderWithItsSaleMarkThePendingOneAndOpensTheDetail() {
        val manager = TestManager.start(app)
        try {
            val doc = post(documentRows(19, 3, Triple(1, 5.0, 0.9), Triple(2, 2.0, 1.4)))
            post(documentRows(2, 3, Triple(1, 5.0, 0.9), Triple(2, 2.0, 1.4)))
            OfflineOrderRepository.get(app).enqueue(documentRows(19, 1, Triple(3, 2.0, 2.6)))
            val vm = OrdersViewModel()
            compose.setContent {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "orders") {
                    composable("orders") { OrdersListScreen(nav, vm) }
                    composable("order_detail/{documentNumber}") { Text("Детайл ${it.arguments?.getString("documentNumber")}") }
                }
            }
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Съвпада").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Едрото БГ АД").assertExists()
            compose.onNodeWithText("7.30").assertExists()
            compose.onNodeWithText("Чака изпращане").assertExists()
            compose.onNodeWithText("5.20").assertExists()

            compose.onNodeWithText("Поръчка #$doc").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Детайл $doc").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            manager.stop()
        }
    }

    @Test
    fun ordersAreGroupedByDocumentAndTheSeedsPartlySoldOrderIsASevereMismatch() {
        val manager = TestManager.start(app)
        try {
            val vm = OrdersViewModel()
            vm.loadOrders(app)
            val state = awaitMain { vm.ordersState.value.takeIf { !it.isLoading && !it.isSyncingSaleMatches && it.orderSaleMatches.isNotEmpty() } }
            assertEquals(null, state.error)
            assertEquals(mapOf(1 to listOf(3, 4), 2 to listOf(5, 6, 7), 3 to listOf(11, 12)), state.groupedOrders.mapValues { e -> e.value.map { it.id } })
            // Sale 2 followed order 2 (goods 2, 3, 6 ordered; 2, 3, 5 sold); sale 1 came before order 1.
            assertEquals(OrderSaleMatchLevel.SevereMismatch, state.orderSaleMatches.getValue(2).matchLevel)
            assertEquals(2, state.orderSaleMatches.getValue(2).saleDocumentNumber)
            assertEquals(OrderSaleMatchLevel.NoSale, state.orderSaleMatches.getValue(1).matchLevel)
        } finally {
            manager.stop()
        }
    }
}
