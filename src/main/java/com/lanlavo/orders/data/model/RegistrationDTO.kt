/*
 * Carries registration details as Gson-mapped JSON with fixed camelCase keys: company, contact,
 * tax and bank fields, plus two free notes.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String that defaults to null, so any subset can be built, and no value
 * is checked here.
 */
data class RegistrationDTO(
    @SerializedName("company")
    val company: String? = null,
    @SerializedName("mol")
    val mol: String? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("taxNo")
    val taxNo: String? = null,
    @SerializedName("bulstat")
    val bulstat: String? = null,
    @SerializedName("bankName")
    val bankName: String? = null,
    @SerializedName("bankCode")
    val bankCode: String? = null,
    @SerializedName("bankAcct")
    val bankAcct: String? = null,
    @SerializedName("note1")
    val note1: String? = null,
    @SerializedName("note2")
    val note2: String? = null
)
