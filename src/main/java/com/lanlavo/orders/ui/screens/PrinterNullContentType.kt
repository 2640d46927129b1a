package com.lanlavo.orders.ui.screens

// Тип на съдържанието по подразбиране за списъка с принтери: без тип.
internal object PrinterNullContentType : (Any?) -> Any? {
    /**
     * Null gives every item the same untyped content type.
     */
    override fun invoke(item: Any?): Any? = null
}
