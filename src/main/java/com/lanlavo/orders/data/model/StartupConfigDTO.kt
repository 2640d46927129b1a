/*
 * Carries startup settings read from JSON: Gson matches each key named in @SerializedName to a
 * constructor property, and each replicationMaps entry is read as a nested
 * ReplicationObjectMapDTO.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can
 * call; keys missing from the JSON then keep these values, such as objectId -1, message "OK",
 * empty id lists and most permission flags true.
 */
data class StartupConfigDTO(
    @SerializedName("userId") val userId: Int = 1,
    @SerializedName("userName") val userName: String = "",
    @SerializedName("objectId") val objectId: Int = -1,
    @SerializedName("objectName") val objectName: String = "",
    @SerializedName("vatIncluded") val vatIncluded: Boolean = true,
    @SerializedName("workMode") val workMode: Int = 0,
    @SerializedName("maxDiscountPercent") val maxDiscountPercent: Double = 0.0,
    @SerializedName("lockUsersByObject") val lockUsersByObject: Boolean = false,
    @SerializedName("numberDocumentsByObject") val numberDocumentsByObject: Boolean = false,
    @SerializedName("allowedObjectIds") val allowedObjectIds: List<Int> = emptyList(),
    @SerializedName("allowPriceRules") val allowPriceRules: Boolean = true,
    @SerializedName("allowEditSalePrice") val allowEditSalePrice: Boolean = true,
    @SerializedName("showAvailableQuantities") val showAvailableQuantities: Boolean = true,
    @SerializedName("showCostPrices") val showCostPrices: Boolean = true,
    @SerializedName("message") val message: String = "OK",
    @SerializedName("sqlReplicationEnabled") val sqlReplicationEnabled: Boolean = false,
    @SerializedName("deviceObjectIds") val deviceObjectIds: List<Int> = emptyList(),
    @SerializedName("replicationMaps") val replicationMaps: List<ReplicationObjectMapDTO> = emptyList()
)
