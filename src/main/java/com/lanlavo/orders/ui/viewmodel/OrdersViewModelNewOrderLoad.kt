package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.UserDTO
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.util.ApiErrorMessages
import com.lanlavo.orders.util.StoreQuantityRules
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import retrofit2.Response

/** The body of a successful response; otherwise the manager's error text as an exception. */
internal fun <T> Response<T>.newOrderBody(): T {
    if (!isSuccessful) throw IllegalStateException(ApiErrorMessages.fromResponse(this))
    return body() ?: throw IllegalStateException("Празен отговор от Мениджъра (HTTP ${code()})")
}

/**
 * Зарежда данните за нова поръчка: потребители, групи, контрагенти, локации, стоки, наличността
 * на обекта и правата на потребителя (от последната проверка на лиценза). Без връзка с Мениджъра
 * (или при грешка) се ползват последно получените данни, ако ги има; иначе се показва грешката.
 */
fun OrdersViewModel.loadNewOrderData(context: Context, objectId: Int, userId: Int) {
    val app = context.applicationContext
    loadNewOrderDataReset()
    _newOrderState.value = _newOrderState.value.copy(currentUserId = userId)
    viewModelScope.launch {
        try {
            // The 700 ms check spares the long connect timeouts when the manager is away.
            if (!withContext(Dispatchers.IO) { isManagerReachableQuick(app) }) {
                val cached = withContext(Dispatchers.IO) { readOfflineMasterData(app) }
                if (cached != null) loadNewOrderDataCached(app, cached)
                else loadNewOrderDataError(null, app, IOException("Няма връзка с Мениджъра."))
                return@launch
            }
            val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val s = _newOrderState.value
            val allowRules = prefs.getBoolean("allow_price_rules", s.allowPriceRules)
            val allowEditPrice = prefs.getBoolean("allow_edit_sale_price", s.allowEditSalePrice)
            val showQtty = prefs.getBoolean("show_available_quantities", s.showAvailableQuantities)
            val showCostPrices = prefs.getBoolean("show_cost_prices", s.showCostPrices)
            val maxDisc = prefs.getFloat("max_discount_percent", s.maxDiscountPercent.toFloat()).toDouble().coerceIn(0.0, 100.0)
            val vatInc = prefs.getBoolean("vat_included", s.vatIncluded)
            val work = prefs.getInt("work_mode", s.workMode)

            val loaded = withContext(Dispatchers.IO) {
                val api = api
                LoadedMasterLists(
                    users = api.getUsers().newOrderBody(),
                    userGroups = api.getUserGroups().newOrderBody(),
                    itemGroups = api.getItemsGroups().newOrderBody(),
                    partnerGroups = api.getPartnersGroups().newOrderBody(),
                    partners = api.getPartners().newOrderBody(),
                    locations = api.getLocations().newOrderBody(),
                    locationGroups = api.getLocationGroups().newOrderBody(),
                    // The whole catalogue can be large, so it goes through the longer timeouts.
                    items = RetrofitClient.getHeavyApiService().getItems().newOrderBody(),
                    // Without an answer the user simply cannot create partners.
                    canCreatePartner = runCatching {
                        api.getCanCreatePartner(userId).body()?.canCreate == true
                    }.getOrDefault(false)
                )
            }
            // Stock of the chosen location, else of the device's object; only for loaded items.
            val storeObjectId = _newOrderState.value.selectedLocation?.id ?: objectId
            loadStoreForObject(storeObjectId, showQtty, loaded.items.map { it.id }.toSet())
            val store = _newOrderState.value
            loadNewOrderDataApply(
                items = loaded.items,
                itemGroups = loaded.itemGroups,
                partnersList = loaded.partners,
                partnerGroups = loaded.partnerGroups,
                locations = loaded.locations,
                users = loaded.users,
                locationGroups = loaded.locationGroups,
                userGroups = loaded.userGroups,
                storeMap = store.storeItems,
                storeGroupMap = store.storeItemsGroup,
                storeGlobalMap = store.storeItemsGlobal,
                storeLotsByItem = store.storeLotsByItem,
                canCreatePartner = loaded.canCreatePartner,
                allowRules = allowRules,
                allowEditPrice = allowEditPrice,
                showQtty = showQtty,
                showCostPrices = showCostPrices,
                maxDisc = maxDisc,
                vatInc = vatInc,
                work = work,
                appContext = app
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val cached = withContext(Dispatchers.IO) { readOfflineMasterData(app) }
            loadNewOrderDataError(cached, app, e)
        }
    }
}

/** The lists of one load, read off the main thread. */
private class LoadedMasterLists(
    val users: List<UserDTO>,
    val userGroups: List<NomenclatureGroupDTO>,
    val itemGroups: List<GoodsGroupDTO>,
    val partnerGroups: List<PartnersGroupDTO>,
    val partners: List<PartnerDTO>,
    val locations: List<LocationDTO>,
    val locationGroups: List<NomenclatureGroupDTO>,
    val items: List<ItemDTO>,
    val canCreatePartner: Boolean,
)

/**
 * Наличност на обекта: редовете по партиди дават количеството в обекта и партидите, а
 * агрегатите — в групата на обекта и общо. Без агрегати двете остават празни.
 */
internal suspend fun OrdersViewModel.loadStoreForObject(objectId: Int, showQtty: Boolean, allowedItemIds: Set<Int>) {
    val (rows, aggregates) = withContext(Dispatchers.IO) {
        val rows = api.getStore(objectId = objectId.takeIf { it > 0 }).newOrderBody()
        val aggregates = if (objectId > 0) {
            runCatching { api.getStoreAggregates(objectId).body() }.getOrNull().orEmpty()
        } else {
            emptyList()
        }
        rows to aggregates
    }
    val (storeMap, lotsByItem) = StoreQuantityRules.aggregateStoreRows(rows)
    val groupMap = aggregates.mapNotNull { a -> a.qtyGroup?.let { a.itemId to it } }.toMap()
    val globalMap = aggregates.mapNotNull { a -> a.qtyGlobal?.let { a.itemId to it } }.toMap()
    applyStoreMaps(
        StoreQuantityRules.normalizeStoreMap(storeMap),
        StoreQuantityRules.normalizeStoreMap(groupMap),
        StoreQuantityRules.normalizeStoreMap(globalMap),
        StoreQuantityRules.normalizeStoreLotsByItem(lotsByItem),
        showQtty,
        allowedItemIds
    )
}

/** Презарежда наличността за друг обект (избрана локация); при грешка старата остава. */
fun OrdersViewModel.reloadStoreForObject(objectId: Int) {
    viewModelScope.launch {
        val s = _newOrderState.value
        try {
            loadStoreForObject(objectId, s.showAvailableQuantities, s.items.map { it.id }.toSet())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
}
