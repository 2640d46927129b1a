package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.ItemDTO

/**
 * Соответствие товара шаблону штрихкода и результату его разбора.
 */
data class ItemTemplateBarcodeMatch(
    val item: ItemDTO,
    val template: String,
    val parsed: RevisionParsedTemplateBarcode,
)
