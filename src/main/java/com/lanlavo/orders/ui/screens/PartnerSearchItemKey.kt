/*
 * Turns a per-partner key function into an index-based key via items[index].
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.PartnerDTO

class PartnerSearchItemKey(
    private val key: (PartnerDTO) -> Any,
    private val items: List<PartnerDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
