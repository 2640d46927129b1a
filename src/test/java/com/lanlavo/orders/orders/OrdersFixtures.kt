package com.lanlavo.orders.orders

import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.network.RetrofitClient
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Rows of one document for partner [partnerId] at object 1: (good id, quantity, price). */
internal fun documentRows(
    type: Int,
    partnerId: Int,
    vararg rows: Triple<Int, Double, Double>,
    note: String? = null,
    rules: List<String>? = null
): List<CreateOperationDTO> = rows.map { (good, qty, price) ->
    CreateOperationDTO(
        operationType = type, date = LocalDate.now().toString(), objectId = 1, partnerId = partnerId,
        operatorId = 2, userId = 2, note = note, goodId = good, qtty = qty, priceIn = 0.0, priceOut = price,
        appliedRuleNames = rules
    )
}

/** Posts the rows to the manager stand-in as one document; gives its number. */
internal fun post(rows: List<CreateOperationDTO>): Int = runBlocking {
    val response = RetrofitClient.getApiService().createOperation(rows)
    JSONObject(response.body()!!.string()).getInt("document_number")
}

/** A stored row as the manager returns it, recorded at [at] ("yyyy-MM-ddTHH:mm:ss"). */
internal fun op(type: Int, doc: Int, partnerId: Int, good: Int, qty: Double, at: String) = OperationDTO(
    id = doc * 100 + good, operationType = type, documentNumber = doc, date = at, partnerId = partnerId,
    partnerName = null, objectId = 1, objectName = null, itemId = good, itemName = null, itemCode = null,
    quantity = qty, priceOut = 1.0, note = null, userRealTime = at
)

/** Order for partner 3 with a note and a rule: 10 of good 1 and 4 of good 2; its sale: 10 of 1, 3 of 2 and 2 of good 4. */
internal fun postOrderAndSale(): Int {
    val doc = post(documentRows(OperationType.ORDER, 3, Triple(1, 10.0, 0.9), Triple(2, 4.0, 1.4), note = "Спешно", rules = listOf("Търговци на едро −5%")))
    post(documentRows(OperationType.SALE, 3, Triple(1, 10.0, 0.9), Triple(2, 3.0, 1.4), Triple(4, 2.0, 3.2)))
    return doc
}
