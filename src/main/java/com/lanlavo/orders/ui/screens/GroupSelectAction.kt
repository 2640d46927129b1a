/*
 * Selects a group when invoked. It records the group's id, clears the search text and applies the
 * group id as the partner filter. It then closes the group tree dialog and requests focus on the
 * given requester.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.lanlavo.orders.data.model.PartnersGroupDTO

internal class GroupSelectAction(
    private val group: PartnersGroupDTO,
    private val onSearchChange: (String) -> Unit,
    private val onPartnerGroupFilterChange: (Int) -> Unit,
    private val focusRequester: FocusRequester,
    private val selectedGroupId: MutableState<Int?>,
    private val showGroupTreeDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        selectedGroupId.value = group.id
        onSearchChange("")
        onPartnerGroupFilterChange(group.id)
        showGroupTreeDialog.value = false
        focusRequester.requestFocus()
    }
}
