package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.ItemDTO

/**
 * An item kept together with its template string and parsed barcode.
 */
data class TemplateHit(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode
)
