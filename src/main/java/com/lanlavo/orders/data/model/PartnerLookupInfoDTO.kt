/*
 * Holds the partner details a lookup returns, parsed from JSON by Gson.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, which gives a no-arg constructor, so keys missing from the JSON
 * stay empty strings.
 */
data class PartnerLookupInfoDTO(
    @SerializedName("bulstat") val bulstat: String = "",
    @SerializedName("tax_no", alternate = ["taxNo"]) val taxNo: String = "",
    @SerializedName("company") val company: String = "",
    @SerializedName("city") val city: String = "",
    @SerializedName("address") val address: String = "",
    @SerializedName("mol") val mol: String = "",
    @SerializedName("source") val source: String = ""
)
