package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от GET /api/bootstrap/{deviceId}. Accepts camelCase or snake_case keys. Every
 * parameter has a default, so absent keys keep it: not valid, no parts, generation 0.
 */
data class BootstrapResponseDTO(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("registration") val registration: RegistrationDTO? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
    @SerializedName(value = "dataGeneration", alternate = ["data_generation"])
    val dataGeneration: Long = 0L,
    @SerializedName(value = "mobileApp", alternate = ["mobile_app"])
    val mobileApp: MobileAppBootstrapDTO? = null
)
