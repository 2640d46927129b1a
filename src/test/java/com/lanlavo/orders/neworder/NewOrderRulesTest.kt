/*
 * Plain JVM tests, without the Robolectric runner, of two parts of new-order logic. The first is
 * the view model's discount limit, driven by writing _newOrderState directly and calling the
 * addItemRow, updateRow and setDocumentDiscountPercent extensions. The second is filterPartners'
 * matching of search words and group codes.
 */
package com.lanlavo.orders.neworder

import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.ui.screens.filterPartners
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.addItemRow
import com.lanlavo.orders.ui.viewmodel.setDocumentDiscountPercent
import com.lanlavo.orders.ui.viewmodel.updateRow
import org.junit.Assert.assertEquals
import org.junit.Test

class NewOrderRulesTest {
    /**
     * Item with only priceOut1 set, 5.0 out and 3.0 in, in group 2.
     */
    private val item = ItemDTO(1, "1001", null, name = "Вода", measure = "бр.", priceOut1 = 5.0, priceOut2 = null,
        priceOut3 = null, priceOut4 = null, priceOut5 = null, priceOut6 = null, priceOut7 = null, priceOut8 = null,
        priceOut9 = null, priceOut10 = null, priceIn = 3.0, groupId = 2)

    @Test
    fun discountsStayWithinTheUsersLimitUnlessFreePriceRights() {
        val vm = OrdersViewModel()
        // A limit of 10% with currentUserLevel 0 is the restricted case; level 1 further down
        // lifts the limit.
        vm._newOrderState.value = NewOrderUiState(maxDiscountPercent = 10.0, currentUserLevel = 0)
        // The fourth argument, 50.0, must come back as a line discount of 10, the user's limit.
        vm.addItemRow(item, 1.0, 5.0, 50.0)
        assertEquals(10.0, vm.newOrderState.value.selectedRows[0].lineDiscountPercent, 0.0)
        // updateRow applies the same limit, so 30 set through copy is stored as 10.
        vm.updateRow(0, vm.newOrderState.value.selectedRows[0].copy(lineDiscountPercent = 30.0))
        vm.setDocumentDiscountPercent(15.0)
        val s = vm.newOrderState.value
        assertEquals(10.0, s.selectedRows[0].lineDiscountPercent, 0.0)
        assertEquals(10.0, s.documentDiscountPercent, 0.0)
        // Line and document discounts together stay at the limit too: 5.00 less 10%.
        assertEquals(4.5, OrdersViewModel.orderNetTotal(s.selectedRows, s.documentDiscountPercent, 10.0), 1e-9)

        // With level 1 the limit no longer applies, so 60 and 40 are kept as given.
        vm._newOrderState.value = s.copy(currentUserLevel = 1)
        vm.updateRow(0, s.selectedRows[0].copy(lineDiscountPercent = 60.0))
        vm.setDocumentDiscountPercent(40.0)
        assertEquals(60.0, vm.newOrderState.value.selectedRows[0].lineDiscountPercent, 0.0)
        assertEquals(40.0, vm.newOrderState.value.documentDiscountPercent, 0.0)
    }

    @Test
    fun partnerFilterMatchesWordsAndGroupTreeAndSkipsDeleted() {
        fun p(id: Int, company: String, group: Int, deleted: Boolean = false) =
            PartnerDTO(id, company, "София", null, group, vatId = null, code = "П00$id", deleted = deleted)
        // Group codes form a tree by prefix: "0301" Ресторанти sits under "03" Заведения, and "02"
        // is a separate branch.
        val groups = listOf(PartnersGroupDTO(5, "03", "Заведения"), PartnersGroupDTO(6, "0301", "Ресторанти"),
            PartnersGroupDTO(4, "02", "Едро"))
        // Partner 7 is in group 6 but deleted, so no query or group may return it.
        val partners = listOf(p(1, "Магазин Радост", 4), p(4, "Ресторант Старата къща", 6), p(6, "Кафе Централ", 5),
            p(7, "Кафе Старо", 6, deleted = true))
        fun ids(q: String, g: Int?) = filterPartners(partners, groups, q, g).map { it.id }
        assertEquals(listOf(1), ids("радост", null))
        // "п004" matches the code "П004" regardless of case, not the company name.
        assertEquals(listOf(4), ids("п004", null))
        // Group 5 ("03") brings partner 6 directly and partner 4 through sub-group "0301", in list
        // order.
        assertEquals(listOf(4, 6), ids("", 5))
        assertEquals(listOf(4), ids("", 6))
        // Words split on runs of spaces and may match different fields: "кафе" matches the
        // company, "софия" the town.
        assertEquals(listOf(6), ids("кафе  софия", 5))
        // Words and group must both match: "радост" finds partner 1, which is outside group 5's
        // tree.
        assertEquals(emptyList<Int>(), ids("радост", 5))
    }
}
