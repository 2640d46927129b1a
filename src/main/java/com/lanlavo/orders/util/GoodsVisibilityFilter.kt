package com.lanlavo.orders.util

import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import java.util.Locale

/**
 * Скрити групи стоки: група, чието име започва със „Скрит“ (напр. „Скрити“), и всичките ѝ
 * подгрупи (кодът им започва с нейния код). Стоките в тях не се показват и не се сканират.
 */
object GoodsVisibilityFilter {
    private const val HIDDEN_NAME_PREFIX = "скрит"

    fun hiddenGoodsGroupIds(itemGroups: List<GoodsGroupDTO>): Set<Int> {
        val hiddenCodes = itemGroups
            .filter { it.name.trim().lowercase(Locale.ROOT).startsWith(HIDDEN_NAME_PREFIX) }
            .map { it.code }
        if (hiddenCodes.isEmpty()) return emptySet()
        // "99" hides "9901" too, but not "909".
        return itemGroups
            .filter { g -> hiddenCodes.any { code -> g.code.startsWith(code) } }
            .map { it.id }
            .toSet()
    }

    /** Стоките за избор: без изтритите и без тези в скрити групи; стока без група остава. */
    fun visibleItems(items: List<ItemDTO>, itemGroups: List<GoodsGroupDTO>): List<ItemDTO> {
        val hidden = hiddenGoodsGroupIds(itemGroups)
        return items.filter { !it.deleted && (it.groupId == null || it.groupId !in hidden) }
    }
}
