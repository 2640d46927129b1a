/*
 * Pairs a non-null template string with a non-null RevisionParsedTemplateBarcode.
 */
package com.lanlavo.orders.ui.screens

data class RevisionTemplateBarcodeMatch(val template: String, val parsed: RevisionParsedTemplateBarcode)
