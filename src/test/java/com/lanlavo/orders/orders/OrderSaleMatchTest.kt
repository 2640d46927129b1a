/*
 * Tests matchOrdersToSales on rows built by hand, and loadOrders on the manager's seed data.
 * matchOrdersToSales takes orders grouped by document number and a flat list of sale rows. For
 * each order document it returns the matched sale's document number, the sold quantity per good
 * and an OrderSaleMatchLevel. Sales are tied to a partner's order by time, as the early sale and
 * the two-order cases show.
 */
package com.lanlavo.orders.orders

import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.awaitMain
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.loadOrders
import com.lanlavo.orders.ui.viewmodel.matchOrdersToSales
import com.lanlavo.orders.util.OrderSaleMatchLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Orders grouped by document; which sale belongs to which order, and the level of their match. */
@RunWith(RobolectricTestRunner::class)
class OrderSaleMatchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A date prefix; the tests append a time, so rows of one day differ only in the hour.
     */
    private val day = "2025-03-10T"

    @Test
    fun levelsFollowThePerGoodQuantities() {
        // One partner each: 11 matches in full, 12 sold 10.4 of 10 (4%), 13 sold 3 of 4 and a good it never ordered.
        val orders = mapOf(
            11 to listOf(op(OperationType.ORDER, 11, 1, 1, 5.0, day + "09:00:00"), op(OperationType.ORDER, 11, 1, 2, 2.0, day + "09:00:00")),
            12 to listOf(op(OperationType.ORDER, 12, 2, 1, 10.0, day + "09:00:00")),
            13 to listOf(op(OperationType.ORDER, 13, 3, 1, 4.0, day + "09:00:00")),
            14 to listOf(op(OperationType.ORDER, 14, 4, 1, 1.0, day + "09:00:00")),
        )
        val sales = listOf(
            op(OperationType.SALE, 21, 1, 1, 5.0, day + "12:00:00"), op(OperationType.SALE, 21, 1, 2, 2.0, day + "12:00:00"),
            op(OperationType.SALE, 22, 2, 1, 10.4, day + "12:00:00"),
            op(OperationType.SALE, 23, 3, 1, 3.0, day + "12:00:00"), op(OperationType.SALE, 23, 3, 5, 1.0, day + "12:00:00"),
            // Partner 4's sale came before the order: it is not the order's sale.
            op(OperationType.SALE, 24, 4, 1, 1.0, day + "08:00:00"),
        )
        // Matched by partner and time: sale 21 goes to order 11, 22 to 12 and 23 to 13, while
        // partner 4's only sale is too early for order 14.
        val m = matchOrdersToSales(orders, sales)
        assertEquals(OrderSaleMatchLevel.Exact, m.getValue(11).matchLevel)
        assertEquals(OrderSaleMatchLevel.MinorMismatch, m.getValue(12).matchLevel)
        assertEquals(OrderSaleMatchLevel.SevereMismatch, m.getValue(13).matchLevel)
        // saleQtyByGood keeps every sold good, including good 5, which order 13 never had.
        assertEquals(mapOf(1 to 3.0, 5 to 1.0), m.getValue(13).saleQtyByGood)
        assertEquals(OrderSaleMatchLevel.NoSale, m.getValue(14).matchLevel)
        // saleDocumentNumber is null where no sale matched.
        assertEquals(listOf(21, 22, 23, null), listOf(11, 12, 13, 14).map { m.getValue(it).saleDocumentNumber })
    }

    @Test
    fun aSaleAfterThePartnersNextOrderBelongsToThatOrder() {
        val orders = mapOf(
            1 to listOf(op(OperationType.ORDER, 1, 1, 1, 2.0, day + "09:00:00")),
            2 to listOf(op(OperationType.ORDER, 2, 1, 1, 3.0, day + "10:00:00")),
        )
        // Both orders are partner 1's, and the sale at 11:00 follows both of them. It goes to
        // order 2, the latest order before it, whose quantity of 3 it also matches exactly, so
        // order 1 is left without a sale.
        val m = matchOrdersToSales(orders, listOf(op(OperationType.SALE, 7, 1, 1, 3.0, day + "11:00:00")))
        assertEquals(OrderSaleMatchLevel.NoSale, m.getValue(1).matchLevel)
        assertEquals(OrderSaleMatchLevel.Exact, m.getValue(2).matchLevel)
    }

    @Test
    fun ordersAreGroupedByDocumentAndTheSeedsPartlySoldOrderIsASevereMismatch() {
        val manager = TestManager.start(app)
        try {
            val vm = OrdersViewModel()
            vm.loadOrders(app)
            // loadOrders works asynchronously; this polls until loading and the sale-match sync
            // are both done and at least one match exists.
            val state = awaitMain { vm.ordersState.value.takeIf { !it.isLoading && !it.isSyncingSaleMatches && it.orderSaleMatches.isNotEmpty() } }
            assertEquals(null, state.error)
            // Each order document maps to the ids of its rows, in row order.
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
