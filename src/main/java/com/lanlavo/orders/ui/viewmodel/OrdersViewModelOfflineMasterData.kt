package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.UserDTO

/*
 * Offline master data: the last loaded lists and stock quantities, kept as JSON in "app_settings"
 * under "offline_master_*" keys (DiagnosticExport leaves every "offline_" key out of its export).
 * The queue of unsent orders ("offline_orders_json") is not touched here.
 */

private const val PREFS_NAME = "app_settings"

private const val KEY_ITEMS = "offline_master_items_json"
private const val KEY_ITEM_GROUPS = "offline_master_item_groups_json"
private const val KEY_PARTNERS = "offline_master_partners_json"
private const val KEY_PARTNER_GROUPS = "offline_master_partner_groups_json"
private const val KEY_LOCATIONS = "offline_master_locations_json"
private const val KEY_LOCATION_GROUPS = "offline_master_location_groups_json"
private const val KEY_USERS = "offline_master_users_json"
private const val KEY_USER_GROUPS = "offline_master_user_groups_json"
private const val KEY_STORE = "offline_master_store_json"
private const val KEY_STORE_LOCATION = "offline_master_store_location_json"
private const val KEY_STORE_GLOBAL = "offline_master_store_global_json"

/** What the cache was loaded for; a change of any of them makes it stale. */
private const val KEY_CACHE_GENERATION = "offline_cache_data_generation"
private const val KEY_CACHE_OBJECT_ID = "offline_cache_object_id"
private const val KEY_CACHE_MANAGER = "offline_cache_manager_address"

private val MASTER_KEYS = listOf(
    KEY_ITEMS, KEY_ITEM_GROUPS, KEY_PARTNERS, KEY_PARTNER_GROUPS, KEY_LOCATIONS,
    KEY_LOCATION_GROUPS, KEY_USERS, KEY_USER_GROUPS, KEY_STORE, KEY_STORE_LOCATION, KEY_STORE_GLOBAL
)

private val offlineGson = Gson()

private fun offlinePrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Writes the loaded lists and the three stock maps to the cache. Map keys become JSON strings;
 * readOfflineMasterData turns them back into ids.
 */
internal fun OrdersViewModel.saveOfflineMasterData(
    appContext: Context,
    items: List<ItemDTO>,
    itemGroups: List<GoodsGroupDTO>,
    partners: List<PartnerDTO>,
    partnerGroups: List<PartnersGroupDTO>,
    locations: List<LocationDTO>,
    locationGroups: List<NomenclatureGroupDTO>,
    users: List<UserDTO>,
    userGroups: List<NomenclatureGroupDTO>,
    storeQtyByItem: Map<Int, Double>,
    storeQtyByItemLocation: Map<Int, Double>,
    storeQtyByItemGlobal: Map<Int, Double>,
) {
    // A failed write only costs the offline fallback; the loaded data is already in the state.
    runCatching {
        offlinePrefs(appContext).edit()
            .putString(KEY_ITEMS, offlineGson.toJson(items))
            .putString(KEY_ITEM_GROUPS, offlineGson.toJson(itemGroups))
            .putString(KEY_PARTNERS, offlineGson.toJson(partners))
            .putString(KEY_PARTNER_GROUPS, offlineGson.toJson(partnerGroups))
            .putString(KEY_LOCATIONS, offlineGson.toJson(locations))
            .putString(KEY_LOCATION_GROUPS, offlineGson.toJson(locationGroups))
            .putString(KEY_USERS, offlineGson.toJson(users))
            .putString(KEY_USER_GROUPS, offlineGson.toJson(userGroups))
            .putString(KEY_STORE, offlineGson.toJson(storeQtyByItem))
            .putString(KEY_STORE_LOCATION, offlineGson.toJson(storeQtyByItemLocation))
            .putString(KEY_STORE_GLOBAL, offlineGson.toJson(storeQtyByItemGlobal))
            .apply()
    }
}

/**
 * The cached master data, or null when nothing was saved yet (or the cache was cleared) or it
 * cannot be read. A list missing on its own reads as empty.
 */
internal fun OrdersViewModel.readOfflineMasterData(context: Context): OrdersViewModel.OfflineMasterData? {
    val prefs = offlinePrefs(context)
    if (prefs.getString(KEY_ITEMS, null).isNullOrBlank()) return null
    return runCatching {
        fun <T> list(key: String, token: TypeToken<List<T>>): List<T> =
            prefs.getString(key, null)?.let { offlineGson.fromJson<List<T>>(it, token.type) }.orEmpty()

        // Keys are strings in JSON; ones that are not ids are dropped.
        fun store(key: String): Map<Int, Double> =
            prefs.getString(key, null)
                ?.let { offlineGson.fromJson<Map<String, Double>>(it, StoreQtyMapType().type) }
                .orEmpty()
                .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }
                .toMap()

        OrdersViewModel.OfflineMasterData(
            items = list(KEY_ITEMS, ItemListType()),
            itemGroups = list(KEY_ITEM_GROUPS, GoodsGroupListType()),
            partners = list(KEY_PARTNERS, PartnerListType()),
            partnerGroups = list(KEY_PARTNER_GROUPS, PartnersGroupListType()),
            locations = list(KEY_LOCATIONS, LocationListType()),
            locationGroups = list(KEY_LOCATION_GROUPS, NomenclatureGroupListType()),
            users = list(KEY_USERS, UserListType()),
            userGroups = list(KEY_USER_GROUPS, NomenclatureGroupListType()),
            storeQtyByItem = store(KEY_STORE),
            storeQtyByItemLocation = store(KEY_STORE_LOCATION),
            storeQtyByItemGlobal = store(KEY_STORE_GLOBAL),
        )
    }.getOrNull()
}

/**
 * Fills the new-order state from the cache and adds [message] to infoMessages. Lots and
 * permission flags are not cached: the flags come from what the last licence check stored in
 * "app_settings", falling back to the state's own values.
 */
internal fun OrdersViewModel.applyCachedOfflineMasterToNewOrderState(
    appContext: Context,
    cached: OrdersViewModel.OfflineMasterData,
    message: String,
) {
    val prefs = offlinePrefs(appContext)
    val s = _newOrderState.value
    val showQty = prefs.getBoolean("show_available_quantities", s.showAvailableQuantities)
    _newOrderState.value = s.copy(
        isLoading = false,
        isSaving = false,
        error = null,
        items = cached.items,
        itemGroups = cached.itemGroups,
        partners = cached.partners,
        partnerGroups = cached.partnerGroups,
        locations = cached.locations,
        users = cached.users,
        locationGroups = cached.locationGroups,
        userGroups = cached.userGroups,
        storeItems = if (showQty) cached.storeQtyByItem else emptyMap(),
        storeItemsGroup = if (showQty) cached.storeQtyByItemLocation else emptyMap(),
        storeItemsGlobal = if (showQty) cached.storeQtyByItemGlobal else emptyMap(),
        allowPriceRules = prefs.getBoolean("allow_price_rules", s.allowPriceRules),
        allowEditSalePrice = prefs.getBoolean("allow_edit_sale_price", s.allowEditSalePrice),
        showAvailableQuantities = showQty,
        showCostPrices = prefs.getBoolean("show_cost_prices", s.showCostPrices),
        maxDiscountPercent = prefs.getFloat("max_discount_percent", s.maxDiscountPercent.toFloat()).toDouble(),
        vatIncluded = prefs.getBoolean("vat_included", s.vatIncluded),
        workMode = prefs.getInt("work_mode", s.workMode),
        currentUserLevel = cached.users.firstOrNull { it.id == s.currentUserId }?.userLevel ?: s.currentUserLevel,
        // Shown once, however often the cache is applied.
        infoMessages = if (message in s.infoMessages) s.infoMessages else s.infoMessages + message,
    )
}

/**
 * Writes what the state holds now (with partners created or stock reloaded since the last load).
 * Nothing is written before master data was loaded, so an empty state never wipes the cache.
 */
internal fun OrdersViewModel.persistOfflineNomenclatureToPreferences(context: Context) {
    val s = _newOrderState.value
    if (s.items.isEmpty() && s.partners.isEmpty()) return
    saveOfflineMasterData(
        context,
        items = s.items,
        itemGroups = s.itemGroups,
        partners = s.partners,
        partnerGroups = s.partnerGroups,
        locations = s.locations,
        locationGroups = s.locationGroups,
        users = s.users,
        userGroups = s.userGroups,
        storeQtyByItem = s.storeItems,
        storeQtyByItemLocation = s.storeItemsGroup,
        storeQtyByItemGlobal = s.storeItemsGlobal,
    )
}

/**
 * Clears the cached master data when the manager reports a new data generation, or the object or
 * the manager address differs from the one the cache was recorded for; then records the new ones.
 */
internal fun OrdersViewModel.checkAndInvalidateCache(
    context: Context,
    dataGeneration: Long,
    objectId: Int,
    managerAddress: String,
) {
    val prefs = offlinePrefs(context)
    // Before the first check nothing is recorded, so there is nothing to compare with.
    val stale = prefs.contains(KEY_CACHE_MANAGER) && (
        prefs.getLong(KEY_CACHE_GENERATION, 0L) != dataGeneration ||
            prefs.getInt(KEY_CACHE_OBJECT_ID, -1) != objectId ||
            prefs.getString(KEY_CACHE_MANAGER, "") != managerAddress
        )
    val edit = prefs.edit()
    if (stale) MASTER_KEYS.forEach { edit.remove(it) }
    edit.putLong(KEY_CACHE_GENERATION, dataGeneration)
        .putInt(KEY_CACHE_OBJECT_ID, objectId)
        .putString(KEY_CACHE_MANAGER, managerAddress)
        .apply()
}
