/*
 * Pairs a partner id with an optional object id; data-class equality and hashing use both fields.
 */
package com.lanlavo.orders.ui.viewmodel

data class PartnerKey(val partnerId: Int, val objectId: Int?)
