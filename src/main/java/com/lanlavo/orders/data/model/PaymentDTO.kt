package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от GET /api/proxy/payments – плащане по документ на контрагент.
 * amount is the document's sum and paid what has been paid of it, so amount - paid is still owed;
 * endDate (yyyy-MM-dd) is the due date, and a debt past it is overdue. Not every parameter has a
 * default, so Gson skips the constructor and absent keys stay null.
 */
data class PaymentDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int?,
    @SerializedName("document_number") val documentNumber: Int?,
    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("amount") val amount: Double?,
    @SerializedName("paid") val paid: Double?,
    @SerializedName("date") val date: String?,
    @SerializedName("end_date") val endDate: String?
)
