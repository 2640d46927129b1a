/*
 * Flips a group's code into or out of the shared set of expanded codes when invoked.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.data.model.PartnersGroupDTO

internal class GroupExpandToggle(
    private val isExpanded: Boolean,
    private val group: PartnersGroupDTO,
    private val expandedCodes: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        val current = expandedCodes.value
        // The expansion flag captured at construction, not the set's current contents, decides
        // whether the code is removed or added.
        val next = if (isExpanded) current - group.code else current + group.code
        expandedCodes.value = next
    }
}
