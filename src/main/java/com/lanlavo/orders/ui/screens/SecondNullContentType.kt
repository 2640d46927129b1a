package com.lanlavo.orders.ui.screens

// Тип на съдържанието по подразбиране за втория списък: без тип.
private object SecondNullContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
