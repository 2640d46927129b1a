package com.lanlavo.orders.submit

import android.content.Context
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** The stand-in's lists in the new-order state, as the new order screen has them after loading. */
internal fun loadedState(): NewOrderUiState = runBlocking {
    val api = RetrofitClient.getApiService()
    NewOrderUiState(
        items = api.getItems().body().orEmpty(),
        itemGroups = api.getItemsGroups().body().orEmpty(),
        partners = api.getPartners().body().orEmpty(),
        partnerGroups = api.getPartnersGroups().body().orEmpty(),
        locations = api.getLocations().body().orEmpty(),
        locationGroups = api.getLocationGroups().body().orEmpty(),
        users = api.getUsers().body().orEmpty(),
        userGroups = api.getUserGroups().body().orEmpty(),
        currentUserId = 2,
    )
}

/** An order for [partnerId] with (good id, quantity, price) rows. */
internal fun OrdersViewModel.startOrder(base: NewOrderUiState, partnerId: Int?, vararg rows: Triple<Int, Double, Double>) {
    _newOrderState.value = base.copy(
        selectedPartner = base.partners.firstOrNull { it.id == partnerId },
        selectedRows = rows.map { (id, qty, price) -> OrderRow(base.items.first { it.id == id }, qty, price) },
        note = "Тест",
    )
}

/** WorkManager for SyncScheduler, started as the app starts it (once per test JVM). */
internal fun ensureWorkManager() {
    if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
}

internal fun draftJson(context: Context): String? =
    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("order_draft_json", null)
