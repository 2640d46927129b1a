package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.UserDTO
import com.lanlavo.orders.data.network.MicroinvestApiService
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.sync.OfflineOrderSync
import com.lanlavo.orders.update.LicenseCheckOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One instance per activity (viewModel() and ViewModelProvider(activity) share it). Its functions
 * live in the OrdersViewModel*.kt extension files; this class holds the state they share.
 */
class OrdersViewModel : ViewModel() {

    /** Read on every call, so a new manager address from RetrofitClient.init is used at once. */
    val api: MicroinvestApiService
        get() = RetrofitClient.getApiService()

    internal val _newOrderState = MutableStateFlow(NewOrderUiState())
    val newOrderState: StateFlow<NewOrderUiState> = _newOrderState.asStateFlow()

    internal val _ordersState = MutableStateFlow(OrdersUiState())
    val ordersState: StateFlow<OrdersUiState> = _ordersState.asStateFlow()

    /** Application context from bindContext; null until the gate has been passed. */
    @Volatile
    internal var appContext: Context? = null

    /** Called once the gate is passed: keeps the context and sends what waits in the offline queue. */
    fun bindContext(context: Context) {
        val app = context.applicationContext
        appContext = app
        viewModelScope.launch(Dispatchers.IO) {
            // What was sent leaves the pending list, so the orders list is loaded again.
            val result = runCatching { OfflineOrderSync.syncAll(app) }.getOrNull()
            if (result?.hadWork == true) loadOrders(app)
        }
    }

    /** Runs the licence check off the main thread; onResult is called on the main thread. */
    fun checkLicense(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            runLicenseCheck(context, onResult)
        }
    }

    /** Master data kept for offline use. */
    data class OfflineMasterData(
        val items: List<ItemDTO> = emptyList(),
        val itemGroups: List<GoodsGroupDTO> = emptyList(),
        val partners: List<PartnerDTO> = emptyList(),
        val partnerGroups: List<PartnersGroupDTO> = emptyList(),
        val locations: List<LocationDTO> = emptyList(),
        val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
        val users: List<UserDTO> = emptyList(),
        val userGroups: List<NomenclatureGroupDTO> = emptyList(),
        val storeQtyByItem: Map<Int, Double> = emptyMap(),
        val storeQtyByItemLocation: Map<Int, Double> = emptyMap(),
        val storeQtyByItemGlobal: Map<Int, Double> = emptyMap(),
    )

    /** The default thermal printer from the settings, ready for sendThermalEscPos. */
    data class ResolvedThermalPrinter(
        val type: String,
        val address: String,
        val protocol: String,
        val codePage: String,
        val paperMm: Int,
    )

    companion object {
        /** Users from this level up may set any price and discount. */
        private const val FREE_PRICE_MIN_LEVEL = 1

        fun hasFreePriceRights(level: Int): Boolean = level >= FREE_PRICE_MIN_LEVEL

        /** A negative limit counts as 0, so coerceIn never gets an empty range. */
        fun clampDocumentDiscountPercent(percent: Double, maxPercent: Double): Double =
            percent.coerceIn(0.0, maxPercent.coerceIn(0.0, 100.0))

        /** Document and line discounts add up, and together stay within the limit. */
        fun effectiveDiscountPercent(documentPercent: Double, linePercent: Double, maxPercent: Double): Double =
            (documentPercent.coerceAtLeast(0.0) + linePercent.coerceAtLeast(0.0))
                .coerceIn(0.0, maxPercent.coerceIn(0.0, 100.0))

        private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

        private fun lineNet(row: OrderRow, documentPercent: Double, maxPercent: Double, roundLines: Boolean): Double {
            val eff = effectiveDiscountPercent(documentPercent, row.lineDiscountPercent, maxPercent)
            val net = row.quantity * row.priceOut * (1.0 - eff / 100.0)
            return if (roundLines) round2(net) else net
        }

        /** Sum of the lines after their effective discounts. */
        fun orderNetTotal(rows: List<OrderRow>, documentPercent: Double, maxPercent: Double, roundLines: Boolean = false): Double =
            rows.sumOf { lineNet(it, documentPercent, maxPercent, roundLines) }

        /** VAT on top of the discounted lines, each at its own rate. */
        fun orderVatTotal(rows: List<OrderRow>, documentPercent: Double, maxPercent: Double, roundLines: Boolean = false): Double =
            rows.sumOf { row ->
                val vat = lineNet(row, documentPercent, maxPercent, roundLines) * row.vatRatePercent.coerceIn(0.0, 100.0) / 100.0
                if (roundLines) round2(vat) else vat
            }
    }
}

/** The user's discount limit: 100 with free-price rights, else the manager's limit. */
internal fun OrdersViewModel.allowedMaxDiscountPercent(state: NewOrderUiState): Double =
    if (OrdersViewModel.hasFreePriceRights(state.currentUserLevel)) 100.0
    else state.maxDiscountPercent.coerceIn(0.0, 100.0)
