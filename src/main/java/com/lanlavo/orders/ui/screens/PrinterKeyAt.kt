package com.lanlavo.orders.ui.screens

// Ключ на елемента от списъка с принтери по индекс.
internal class PrinterKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item itself, and index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
