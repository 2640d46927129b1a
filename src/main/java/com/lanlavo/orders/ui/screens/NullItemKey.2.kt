package com.lanlavo.orders.ui.screens

/**
 * Returns null for every item, so no item gets a key of its own.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
