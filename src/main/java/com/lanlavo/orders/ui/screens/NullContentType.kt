package com.lanlavo.orders.ui.screens

/**
 * Always returns null for any argument, whatever item it is given.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
