package com.lanlavo.orders.ui.screens

/**
 * Always returns null for any argument, so no item gets a key of its own.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
