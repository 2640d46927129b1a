/*
 * Carries a nullable quantity, lot and expiryIso; each may be null independently of the others.
 */
package com.lanlavo.orders.ui.screens

data class RevisionParsedTemplateBarcode(val quantity: Double?, val lot: String?, val expiryIso: String?)
