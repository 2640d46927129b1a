/*
 * Applies freshly loaded master data to the new-order screen. It copies the lists, stock maps and
 * permission flags into the new-order state with loading and saving cleared, then hands the same
 * lists and the three stock maps to the offline cache. Last, it resolves the current user's level
 * and re-clamps the document discount and every selected line discount against the limit that
 * follows from the new state. The clamping must run after the first state write, because it reads
 * the newly loaded users and flags back out of that state.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.StoreDTO
import com.lanlavo.orders.data.model.UserDTO

/**
 * Called with data that has already been fetched; each argument maps onto one state field, for
 * example showQtty becomes showAvailableQuantities and work becomes workMode.
 */
internal fun OrdersViewModel.loadNewOrderDataApply(
                items: List<ItemDTO>,
                itemGroups: List<GoodsGroupDTO>,
                partnersList: List<PartnerDTO>,
                partnerGroups: List<PartnersGroupDTO>,
                locations: List<LocationDTO>,
                users: List<UserDTO>,
                locationGroups: List<NomenclatureGroupDTO>,
                userGroups: List<NomenclatureGroupDTO>,
                storeMap: Map<Int, Double>,
                storeGroupMap: Map<Int, Double>,
                storeGlobalMap: Map<Int, Double>,
                storeLotsByItem: Map<Int, List<StoreDTO>>,
                canCreatePartner: Boolean,
                allowRules: Boolean,
                allowEditPrice: Boolean,
                showQtty: Boolean,
                showCostPrices: Boolean,
                maxDisc: Double,
                vatInc: Boolean,
                work: Int,
                appContext: Context
            ) {
                // Only the listed fields are overwritten; copy keeps the rest, such as the
                // selected rows, the current user id and the document discount, which the clamping
                // below then adjusts.
                _newOrderState.value = _newOrderState.value.copy(
                    isLoading = false,
                    isSaving = false,
                    items = items,
                    itemGroups = itemGroups,
                    partners = partnersList,
                    partnerGroups = partnerGroups,
                    locations = locations,
                    users = users,
                    locationGroups = locationGroups,
                    userGroups = userGroups,
                    storeItems = storeMap,
                    storeItemsGroup = storeGroupMap,
                    storeItemsGlobal = storeGlobalMap,
                    storeLotsByItem = storeLotsByItem,
                    canCreatePartner = canCreatePartner,
                    allowPriceRules = allowRules,
                    allowEditSalePrice = allowEditPrice,
                    showAvailableQuantities = showQtty,
                    showCostPrices = showCostPrices,
                    maxDiscountPercent = maxDisc,
                    vatIncluded = vatInc,
                    workMode = work
                )
                // Only the master lists and the three stock maps are cached here; the lots per
                // item, the permission flags and the discount settings are not passed.
                saveOfflineMasterData(
                    appContext,
                    items = items,
                    itemGroups = itemGroups,
                    partners = partnersList,
                    partnerGroups = partnerGroups,
                    locations = locations,
                    locationGroups = locationGroups,
                    users = users,
                    userGroups = userGroups,
                    storeQtyByItem = storeMap,
                    storeQtyByItemLocation = storeGroupMap,
                    storeQtyByItemGlobal = storeGlobalMap
                )
                val value = _newOrderState.value
                // Level of the current user, 0 when the user is not in the loaded list
                val userLevel = value.users.firstOrNull { it.id == value.currentUserId }?.userLevel ?: 0
                // Computed from a copy that carries the resolved level, because the state read
                // above still holds the previous level.
                val loadedAllowedMax = allowedMaxDiscountPercent(
                    value.copy(currentUserLevel = userLevel)
                )
                // The existing document discount is brought within the new limit, so a limit
                // lowered by the reload cannot leave an oversized discount in place.
                val clampedDocumentDiscount = OrdersViewModel.clampDocumentDiscountPercent(
                    value.documentDiscountPercent,
                    loadedAllowedMax
                )
                // Each line discount is forced into the range 0.0 to the limit: with a limit of
                // 10.0, a line at 15.0 becomes 10.0 and a line at -2.0 becomes 0.0. The limit must
                // be at least 0.0, or coerceIn throws.
                _newOrderState.value = value.copy(
                    selectedRows = value.selectedRows.map { row ->
                        row.copy(
                            lineDiscountPercent = row.lineDiscountPercent.coerceIn(0.0, loadedAllowedMax)
                        )
                    },
                    currentUserLevel = userLevel,
                    documentDiscountPercent = clampedDocumentDiscount
                )
            }
