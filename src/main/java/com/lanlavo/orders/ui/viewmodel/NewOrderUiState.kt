/*
 * Holds everything a new-order screen shows as one value with read-only properties. That covers
 * loading and saving flags and reference lists of items, partners, locations and users with their
 * groups. It also has Int-keyed stock, lot, price and partner maps, the chosen partner, location
 * and rows, permission and display flags, document settings, and the result fields success, error
 * and infoMessages. Every property has a default, so NewOrderUiState() is a blank state, and any
 * change means building a new instance, for example with the data class copy function.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.StoreDTO
import com.lanlavo.orders.data.model.UserDTO
import java.time.LocalDate

/**
 * The deliveryDate default calls LocalDate.now() each time a state is built without that argument,
 * so it takes the system clock's date at that moment, while copy keeps the existing value.
 */
data class NewOrderUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    val locations: List<LocationDTO> = emptyList(),
    val users: List<UserDTO> = emptyList(),
    val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    val storeItems: Map<Int, Double> = emptyMap(),
    val storeItemsGroup: Map<Int, Double> = emptyMap(),
    val storeItemsGlobal: Map<Int, Double> = emptyMap(),
    val storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap(),
    val lastPrices: Map<Int, Double> = emptyMap(),
    val partnerItemMarkers: Map<Int, Int> = emptyMap(),
    val partnerItemQuantities: Map<Int, Double> = emptyMap(),
    val partnerBalance: Double = 0.0,
    val partnerBalanceOverdue: Boolean = false,
    val selectedRows: List<OrderRow> = emptyList(),
    val selectedPartner: PartnerDTO? = null,
    val selectedLocation: LocationDTO? = null,
    val currentUserId: Int = 1,
    val currentUserLevel: Int = 0,
    val canCreatePartner: Boolean = false,
    val allowPriceRules: Boolean = true,
    val allowEditSalePrice: Boolean = true,
    val showAvailableQuantities: Boolean = true,
    val showCostPrices: Boolean = true,
    val maxDiscountPercent: Double = 0.0,
    val vatIncluded: Boolean = true,
    val workMode: Int = 0,
    val note: String = "",
    val documentDiscountPercent: Double = 0.0,
    val deliveryDate: LocalDate = LocalDate.now(),
    val deliveryDaysOffset: Int = 0,
    val applyDeliveryDateToNextOrder: Boolean = false,
    val success: Boolean = false,
    val error: String? = null,
    val infoMessages: List<String> = emptyList(),
)
