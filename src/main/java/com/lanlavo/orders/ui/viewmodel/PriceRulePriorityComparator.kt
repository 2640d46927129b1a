/*
 * Orders applied price rules by their priority field, lowest value first.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.PriceRuleAppliedDTO

class PriceRulePriorityComparator : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO): Int = compareValues(a.priority, b.priority)
}
