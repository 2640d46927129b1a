package com.lanlavo.orders.ui.screens

/**
 * Always returns null for any argument, so all items share one content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
