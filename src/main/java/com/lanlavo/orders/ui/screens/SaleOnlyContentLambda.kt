/*
 * Renders rows that exist only in the matched sale, listed after the order rows in the same lazy
 * list. Each line is wrapped in a built sale OperationDTO so RowItem can draw it like an order
 * row. The row is flagged as sale-only, with a severe tick.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.ui.viewmodel.OrderSaleMatchSnapshot
import com.lanlavo.orders.util.QtyMatchTick

/** Лямбда для второго `itemsIndexed { }` в `LazyColumn` (редове само от продажбата). */
internal class SaleOnlyContentLambda(
    private val items: List<SaleOnlyDetailLine>,
    private val rows: List<OperationDTO>,
    private val match: OrderSaleMatchSnapshot?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Numbering continues after the order rows: with 5 order rows, index 0 shows as 6. Ordered
        // quantity is 0.0 because the good came only from the sale, and its sold amount goes
        // through soldQty. Without a snapshot the document number is 0.
        RowItem(
            index = rows.size + index + 1,
            row =
                OperationDTO(
                    operationType = OperationType.SALE,
                    documentNumber = match?.saleDocumentNumber ?: 0,
                    itemId = line.goodId,
                    itemName = line.itemName,
                    itemCode = line.itemCode,
                    measure1 = line.measure1,
                    quantity = 0.0,
                    priceOut = line.priceOut,
                    id = 0, date = null, partnerId = null, partnerName = null, objectId = null, objectName = null, note = null,
                ),
            matchTick = QtyMatchTick.Severe,
            soldQty = line.soldQty,
            saleOnlyExtra = true,
        )
    }
}
