package com.lanlavo.orders.ui.screens

// Тип на съдържанието на елемента от списъка с принтери по индекс.
internal class PrinterContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type comes from the item at index, which must exist.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
