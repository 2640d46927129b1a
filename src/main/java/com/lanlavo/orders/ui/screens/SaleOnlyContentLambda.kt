package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanlavo.orders.data.model.OperationDTO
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
        RowItem(
            lineNum = rows.size + index + 1,
            item =
                OperationDTO(
                    documentType = 2,
                    documentNumber = match?.saleDocumentNumber ?: 0,
                    itemId = line.goodId,
                    itemName = line.itemName,
                    itemCode = line.itemCode,
                    measure = line.measure1,
                    qtyFact = 0.0,
                    priceFact = line.priceOut,
                ),
            qtyMatchTick = QtyMatchTick.Severe,
            soldQtyOnSaleForHint = line.soldQty,
            isSaleSnapshotOnly = true,
        )
    }
}
