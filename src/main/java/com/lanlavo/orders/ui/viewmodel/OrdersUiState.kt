package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.OperationDTO

/**
 * Every field has a default, so OrdersUiState() is an idle, empty state with no error or sync
 * message.
 */
data class OrdersUiState(
    /** True όσο τρέχει η φόρτωση παραγγελιών. */
    val isLoading: Boolean = false,
    /** Παραγγελίες ομαδοποιημένες ανά κλειδί. */
    val groupedOrders: Map<Int, List<OperationDTO>> = emptyMap(),
    /** Εκκρεμείς παραγγελίες. */
    val pendingOrders: List<PendingOrderUi> = emptyList(),
    val error: String? = null,
    /** Αντιστοίχιση παραγγελίας → πώλησης. */
    val orderSaleMatches: Map<Int, OrderSaleMatchSnapshot> = emptyMap(),
    val isSyncingSaleMatches: Boolean = false,
    val saleMatchSyncMessage: String? = null
)
