/*
 * Tests, on the plain JVM, the view model's row building and rule merging. buildOrderOperationRows
 * turns a NewOrderUiState into one CreateOperationDTO per selected row, resolving group ids to
 * group codes and capping discounts. applyPriceRulePreview and priceRulePreviewRows take rule
 * preview results paired with those rows by index. The first writes the results back into the
 * rows, and the second builds the dialog's contents. Some DTOs are parsed from JSON so that keys
 * can be left out exactly as in a server reply.
 */
package com.lanlavo.orders.submit

import com.google.gson.Gson
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.orders.data.model.UserDTO
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.ui.viewmodel.OrderRulePreviewRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.applyPriceRulePreview
import com.lanlavo.orders.ui.viewmodel.buildOrderOperationRows
import com.lanlavo.orders.ui.viewmodel.priceRulePreviewRows
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The order's rows for the manager, and what the price rules make of them. */
class SubmitRowsTest {
    /**
     * reified T lets each call name the DTO type once, and the class is handed to Gson without an
     * explicit Class argument.
     */
    private inline fun <reified T> json(s: String): T = Gson().fromJson(s, T::class.java)

    @Test
    fun rowsCarryTheOrderTheGroupCodesAndTheLimitedDiscount() {
        // group_id 2 points at the GoodsGroupDTO with id 2, whose code "0101" is what the expected
        // row carries.
        val item = json<ItemDTO>("""{"id":7,"name":"Вода","group_id":2,"barcode1":"3801","barcode2":"3802","catalog1":"K-7","price_in":0.4}""")
        val location = LocationDTO(3, "Магазин", groupId = 2)
        // Each id resolves to its group's code: partner group 4 to "02", location group 2 to "02",
        // user 5's group 1 to "01". Only these codes reach the row.
        val state = NewOrderUiState(
            itemGroups = listOf(GoodsGroupDTO(2, "0101", "Води")),
            partnerGroups = listOf(PartnersGroupDTO(4, "02", "Търговци")),
            locations = listOf(location),
            locationGroups = listOf(NomenclatureGroupDTO(2, "02", "Магазини")),
            users = listOf(UserDTO(5, "Иван", groupId = 1)),
            userGroups = listOf(NomenclatureGroupDTO(1, "01", "Агенти")),
            selectedPartner = json<PartnerDTO>("""{"id":3,"company":"Едрото","group_id":4}"""),
            selectedLocation = location,
            selectedRows = listOf(
                OrderRow(item, 12.0, 0.8, lineDiscountPercent = 4.0),
                OrderRow(item, 1.0, 0.9, lineNote = "без газ"),
            ),
            note = " Сутрин ",
            documentDiscountPercent = 3.0,
            maxDiscountPercent = 5.0,
            deliveryDate = LocalDate.of(2030, 1, 2),
        )

        // The expected first row traces the state: the date is deliveryDate at midnight, and the
        // note is trimmed to "Сутрин". objectId becomes 3 from selectedLocation even though 1 is
        // passed. The discount is 5.0, which is min(3 + 4, 5).
        val rows = OrdersViewModel().buildOrderOperationRows(state, objectId = 1, userId = 5)

        // 3% + 4% is over the user's 5% limit.
        assertEquals(
            CreateOperationDTO(
                operationType = OperationType.ORDER, date = "2030-01-02T00:00:00", objectId = 3, partnerId = 3, operatorId = 5,
                userId = 5, note = "Сутрин", goodId = 7, qtty = 12.0, priceIn = 0.4, priceOut = 0.8, discount = 5.0,
                goodsGroupCode = "0101", partnerGroup = "02", objectGroup = "02", userGroup = "01",
                goodBarcode1 = "3801", goodBarcode2 = "3802", goodCatalog1 = "K-7", goodName = "Вода"
            ),
            rows[0]
        )
        // The second row has no line discount, so the document's 3% alone stays under the 5%
        // limit. Its line note replaces the document note.
        assertEquals("без газ" to 3.0, rows[1].note to rows[1].discount)

        // A user and an object that the manager sends without group_id are in no group, not in group 0.
        val noGroup = state.copy(
            users = listOf(json<UserDTO>("""{"id":5,"name":"Иван"}""")),
            userGroups = listOf(NomenclatureGroupDTO(0, "00", "Нулева")),
            locations = listOf(json<LocationDTO>("""{"id":3,"name":"Магазин"}""")),
            locationGroups = listOf(NomenclatureGroupDTO(0, "00", "Нулева")),
        )
        // Group 0 with code "00" exists on purpose, so a null result proves that a missing
        // group_id is not read as 0.
        val row = OrdersViewModel().buildOrderOperationRows(noGroup, objectId = 1, userId = 5)[0]
        assertEquals(null to null, row.userGroup to row.objectGroup)
    }

    @Test
    fun rulesChangeTheRowsAndTheDialogListsOnlyChangedRows() {
        // The base row has quantity 2.0, price 1.0 and discount 1.0, against which each result
        // below is compared.
        val base = CreateOperationDTO(
            operationType = OperationType.ORDER, date = "2030-01-02T00:00:00", objectId = 1, partnerId = 3, operatorId = 2,
            userId = 2, note = null, goodId = 1, qtty = 2.0, priceIn = 0.0, priceOut = 1.0, discount = 1.0, goodName = "Вода"
        )
        val rows = listOf(base, base.copy(goodId = 2, goodName = "Сок"))
        // The first result changes the price to 0.9 and the discount to 6 and sends quantity 0.
        // The second has no finalQtty at all and leaves price and discount as they were.
        val results = listOf(
            json<PriceRulePreviewResponseDTO>(
                """{"finalPrice":0.9,"finalDiscount":6,"finalQtty":0,"appliedRules":[{"name":"Б","priority":20},{"name":"А","priority":10}]}"""
            ),
            json<PriceRulePreviewResponseDTO>("""{"finalPrice":1.0,"finalDiscount":1,"appliedRules":[{"name":"В","priority":5}]}"""),
        )

        // Row two also keeps quantity 2.0, because its result lacks finalQtty.
        val applied = applyPriceRulePreview(rows, results)
        // A final quantity of 0 keeps the row's; every rule name, by priority, goes on the first row.
        assertEquals(listOf(Triple(0.9, 6.0, 2.0), Triple(1.0, 1.0, 2.0)), applied.map { Triple(it.priceOut, it.discount, it.qtty) })
        assertEquals(listOf(listOf("В", "А", "Б"), null), applied.map { it.appliedRuleNames })

        // Only "Вода" changed, and its values read quantity 2.0, price 1.0 to 0.9, discount 1.0 to
        // 6.0. "Сок" is left out, and so is its rule "В", leaving "А" then "Б" in ascending
        // priority.
        val (preview, names) = priceRulePreviewRows(rows, results)
        assertEquals(listOf(OrderRulePreviewRow("Вода", 2.0, 1.0, 0.9, 1.0, 6.0)), preview)
        assertEquals(listOf("А", "Б"), names)
    }
}
