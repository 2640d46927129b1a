package com.lanlavo.orders.ui.screens

// Default content type for every selected row: none.
object SelectedRowsDefaultKey : (Any?) -> Any? {
    /**
     * The item is ignored, so all selected rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
