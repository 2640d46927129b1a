package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.model.PriceRulePreviewResponseDTO
import java.time.format.DateTimeFormatter

private val orderDateFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/**
 * Редовете на документа „Поръчка“ от текущата поръчка: по един ред за всеки артикул.
 * Обектът е избраната локация, иначе [objectId]. Отстъпката на реда е общата отстъпка
 * (ред + документ) в границите на [allowedMaxDiscountPercent]. Бележка на реда е бележката
 * на артикула, а без нея бележката на поръчката.
 */
internal fun OrdersViewModel.buildOrderOperationRows(
    state: NewOrderUiState,
    objectId: Int,
    userId: Int
): List<CreateOperationDTO> {
    val partner = state.selectedPartner
    val effectiveObjectId = state.selectedLocation?.id ?: objectId
    val maxDiscount = allowedMaxDiscountPercent(state)
    val date = state.deliveryDate.atStartOfDay().format(orderDateFmt)
    val documentNote = state.note.trim().takeIf { it.isNotEmpty() }
    // Group codes travel with every row so the manager's price rules can match them.
    val partnerGroup = state.partnerGroups.firstOrNull { it.id == partner?.groupId }?.code
    val objectGroupId = state.locations.firstOrNull { it.id == effectiveObjectId }?.groupId
    val objectGroup = state.locationGroups.firstOrNull { it.id == objectGroupId }?.code
    val userGroupId = state.users.firstOrNull { it.id == userId }?.groupId
    val userGroup = state.userGroups.firstOrNull { it.id == userGroupId }?.code
    return state.selectedRows.map { row ->
        val item = row.item
        CreateOperationDTO(
            operationType = OperationType.ORDER,
            date = date,
            objectId = effectiveObjectId,
            partnerId = partner?.id,
            operatorId = userId,
            userId = userId,
            note = row.lineNote?.trim()?.takeIf { it.isNotEmpty() } ?: documentNote,
            goodId = item.id,
            qtty = row.quantity,
            priceIn = item.priceIn ?: 0.0,
            priceOut = row.priceOut,
            discount = OrdersViewModel.effectiveDiscountPercent(
                state.documentDiscountPercent,
                row.lineDiscountPercent,
                maxDiscount
            ),
            goodsGroupCode = state.itemGroups.firstOrNull { it.id == item.groupId }?.code,
            partnerGroup = partnerGroup,
            objectGroup = objectGroup,
            userGroup = userGroup,
            goodBarcode1 = item.barcode,
            goodBarcode2 = item.barcode2,
            goodBarcode3 = item.barcode3,
            goodCatalog1 = item.catalog1,
            goodCatalog2 = item.catalog2,
            goodCatalog3 = item.catalog3,
            goodName = item.name
        )
    }
}

/**
 * Редовете след правилата: цена, отстъпка и количество от резултата на същия индекс; имената
 * на всички приложени правила (по приоритет) отиват на първия ред.
 */
internal fun applyPriceRulePreview(
    rows: List<CreateOperationDTO>,
    results: List<PriceRulePreviewResponseDTO>
): List<CreateOperationDTO> {
    val ruleNames = results.flatMap { it.appliedRules.orEmpty() }
        .sortedWith(PriceRulePriorityComparator())
        .map { it.name.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    return rows.mapIndexed { index, row ->
        val pr = results.getOrNull(index)
        row.copy(
            priceOut = pr?.finalPrice ?: row.priceOut,
            discount = pr?.finalDiscount ?: row.discount,
            qtty = pr?.finalQtty?.takeIf { it > 0.0 } ?: row.qtty,
            appliedRuleNames = if (index == 0 && ruleNames.isNotEmpty()) ruleNames else null
        )
    }
}

/**
 * Редовете, които правилата променят (цена или отстъпка), за диалога преди запис, и имената
 * на правилата им по приоритет.
 */
internal fun priceRulePreviewRows(
    rows: List<CreateOperationDTO>,
    results: List<PriceRulePreviewResponseDTO>
): Pair<List<OrderRulePreviewRow>, List<String>> {
    val changed = rows.indices.mapNotNull { index ->
        val pr = results.getOrNull(index) ?: return@mapNotNull null
        val row = rows[index]
        // Compared with what the row asked for, so only what the rules change is listed.
        val initialPrice = row.priceOut
        val initialDiscount = row.discount
        val samePrice = kotlin.math.abs(pr.finalPrice - initialPrice) < 0.00001
        val sameDiscount = kotlin.math.abs(pr.finalDiscount - initialDiscount) < 0.00001
        if (samePrice && sameDiscount) return@mapNotNull null
        pr to OrderRulePreviewRow(
            itemName = row.goodName.orEmpty(),
            quantity = pr.finalQtty?.takeIf { it > 0.0 } ?: row.qtty,
            initialPrice = initialPrice,
            finalPrice = pr.finalPrice,
            initialDiscount = initialDiscount,
            finalDiscount = pr.finalDiscount
        )
    }
    val names = changed.flatMap { it.first.appliedRules.orEmpty() }
        .sortedWith(PriceRulePriorityComparator())
        .map { it.name.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    return changed.map { it.second } to names
}
