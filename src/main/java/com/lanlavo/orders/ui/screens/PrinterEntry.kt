/*
 * Holds one printer's settings, and Gson maps the annotated fields to snake_case JSON keys.
 */
package com.lanlavo.orders.ui.screens

import com.google.gson.annotations.SerializedName

data class PrinterEntry(
    val id: String,
    val type: String,
    val name: String,
    val address: String,
    @SerializedName("paper_width_mm") val paperWidthMm: Int = 79,
    @SerializedName("esc_pos_profile") val escPosProfile: String? = null,
    @SerializedName("esc_pos_protocol") val escPosProtocol: String? = null,
    @SerializedName("esc_pos_code_page") val escPosCodePage: String? = null
)
