package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.storedDiscountPercent
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Печата отново поръчката на избрания термопринтер (ReprintOrderReceiptAction). onFinished gets
 * the outcome on the main thread; an error thrown while sending comes back as its text.
 */
fun OrdersViewModel.reprintOrderReceipt(
    context: Context,
    documentNumber: Int,
    rows: List<OperationDTO>,
    partnerName: String?,
    printedAt: LocalDateTime?,
    onFinished: (String?) -> Unit
) {
    val app = context.applicationContext
    viewModelScope.launch(Dispatchers.IO) {
        try {
            ReprintOrderReceiptAction(
                app, this@reprintOrderReceipt, rows, partnerName, onFinished, documentNumber,
                printedAt ?: LocalDateTime.now()
            ).execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { onFinished("Грешка при печат: ${e.message}") }
        }
    }
}

/**
 * Редовете за повторен печат, в реда на id: само редовете с количество, с цената и отстъпката,
 * записани в документа (buildEscPos gets them as pricesAlreadyDiscounted). The first value is the
 * order note: the one note every row carries; otherwise each row keeps its own note.
 */
fun OrdersViewModel.resolveThermalReprintRows(rows: List<OperationDTO>): Pair<String?, List<OrderRow>> {
    val printable = rows.sortedWith(OperationIdComparator()).filter { (it.quantity ?: 0.0) > 0.0 }
    val notes = printable.map { it.note?.trim().orEmpty() }
    val orderNote = notes.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }
    return orderNote to printable.mapIndexed { i, op ->
        OrderRow(
            item = receiptItem(op),
            quantity = op.quantity ?: 0.0,
            priceOut = op.priceOut ?: 0.0,
            lineDiscountPercent = op.storedDiscountPercent(),
            vatRatePercent = op.vatRate ?: 0.0,
            lineNote = notes[i].takeIf { orderNote == null && it.isNotEmpty() }
        )
    }
}

/** The good as the document names it; the receipt prints its name and measure. */
private fun receiptItem(op: OperationDTO): ItemDTO = ItemDTO(
    id = op.itemId ?: 0, code = op.itemCode, barcode = null, name = op.itemName ?: "#${op.itemId ?: 0}",
    measure = op.measure1, priceOut1 = op.priceOut, priceOut2 = null, priceOut3 = null, priceOut4 = null,
    priceOut5 = null, priceOut6 = null, priceOut7 = null, priceOut8 = null, priceOut9 = null,
    priceOut10 = null, priceIn = null, groupId = null, vatRatePercent = op.vatRate
)
