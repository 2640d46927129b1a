/*
 * Carries the app bootstrap payload that Gson reads, accepting both snake_case and camelCase key
 * names.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor and absent keys keep zero,
 * empty or false.
 */
data class MobileAppBootstrapDTO(
    @SerializedName(value = "required_version_code", alternate = ["requiredVersionCode"])
    val requiredVersionCode: Int = 0,
    @SerializedName(value = "required_version_name", alternate = ["requiredVersionName"])
    val requiredVersionName: String = "",
    @SerializedName(value = "update_required", alternate = ["updateRequired"])
    val updateRequired: Boolean = false
)
