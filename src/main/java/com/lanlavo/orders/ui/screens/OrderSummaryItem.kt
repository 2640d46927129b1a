/*
 * Renders one order row of a lazy list by taking the entry at index, finding its sale match in the
 * UI state, and showing a clickable summary card.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.lanlavo.orders.ui.viewmodel.OrdersUiState

@Composable
fun LazyItemScope.OrderSummaryItem(
    index: Int,
    orderBundlesList: List<Map.Entry<Int, List<OrderBundle>>>,
    navController: NavController,
    uiState: State<OrdersUiState>
) {
    val entry = orderBundlesList[index]
    val orderId = entry.key
    val bundles = entry.value
    // This is null when the state holds no match for this order id.
    val match = uiState.value.orderSaleMatches[orderId]
    // The lambda is remembered per navController and orderId, so it is reused across
    // recompositions; for example, order 42 navigates to "order_detail/42".
    val onOrderClick = remember(navController, orderId) {
        { navController.navigate("order_detail/$orderId") }
    }

    OrderSummaryCard(
        orderId = orderId,
        bundles = bundles,
        saleMatch = match,
        onClick = onOrderClick
    )
}
