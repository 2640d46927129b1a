/*
 * Holds one catalog item parsed from JSON by Gson, mapping keys such as barcode1, catalog1,
 * measure1 and price_out1 through price_out10 onto Kotlin properties. A key missing from the JSON
 * leaves its nullable field null.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The description field accepts the key description and, as alternates, Description or
 * good_description.
 */
data class ItemDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String?,
    @SerializedName("barcode1") val barcode: String?,
    @SerializedName("barcode2") val barcode2: String? = null,
    @SerializedName("barcode3") val barcode3: String? = null,
    @SerializedName("catalog1") val catalog1: String? = null,
    @SerializedName("catalog2") val catalog2: String? = null,
    @SerializedName("catalog3") val catalog3: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName(value = "description", alternate = ["Description", "good_description"]) val description: String? = null,
    @SerializedName("measure1") val measure: String?,
    @SerializedName("price_out1") val priceOut1: Double?,
    @SerializedName("price_out2") val priceOut2: Double?,
    @SerializedName("price_out3") val priceOut3: Double?,
    @SerializedName("price_out4") val priceOut4: Double?,
    @SerializedName("price_out5") val priceOut5: Double?,
    @SerializedName("price_out6") val priceOut6: Double?,
    @SerializedName("price_out7") val priceOut7: Double?,
    @SerializedName("price_out8") val priceOut8: Double?,
    @SerializedName("price_out9") val priceOut9: Double?,
    @SerializedName("price_out10") val priceOut10: Double?,
    @SerializedName("price_in") val priceIn: Double?,
    @SerializedName("group_id") val groupId: Int?,
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("vat_rate") val vatRatePercent: Double? = null
) {
    // Computed alias of priceOut1 with no backing field, so Gson never writes it, and equals and
    // copy ignore it; it is null whenever price_out1 was missing.
    val price: Double? get() = priceOut1
}
