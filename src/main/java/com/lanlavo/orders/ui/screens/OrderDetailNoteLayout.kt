package com.lanlavo.orders.ui.screens

/**
 * Комментарии заявки:
 * - [documentNote] — комментарий к заявке целиком;
 * - [lineNotePerRow] — комментарии по строкам.
 */
internal data class OrderDetailNoteLayout(
    val documentNote: String?,
    val lineNotePerRow: List<String?>,
)
