package com.lanlavo.orders.picker

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.lanlavo.orders.data.model.toPartnerItemMarkerMaps
import com.lanlavo.orders.ui.screens.ItemPickerScreen
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.util.ScannerPreferences
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** One call of onItemSelected: item id, quantity, price, line discount. */
internal data class Added(val itemId: Int, val qty: Double, val price: Double, val discount: Double)

/** A view model with the stand-in's goods, groups and partner 1 (Магазин Радост, price group 1) and its markers. */
internal fun pickerViewModel(): OrdersViewModel = OrdersViewModel().also { vm ->
    runBlocking {
        val partner = vm.api.getPartners().body().orEmpty().first { it.id == 1 }
        vm._newOrderState.value = NewOrderUiState(
            items = vm.api.getItems().body().orEmpty(),
            itemGroups = vm.api.getItemsGroups().body().orEmpty(),
            selectedPartner = partner,
            currentUserId = 2,
            partnerItemMarkers = vm.api.getPartnerItemMarkers(1).body().orEmpty().toPartnerItemMarkerMaps().first,
        )
    }
}

internal fun scannerSettings(context: Context, mode: String, qtyOne: Boolean, btAddress: String = "") {
    ScannerPreferences.prefs(context).edit()
        .putString(ScannerPreferences.KEY_MODE, mode)
        .putBoolean(ScannerPreferences.KEY_DEFAULT_QTY_ONE, qtyOne)
        .putString(ScannerPreferences.KEY_BT_ADDRESS, btAddress)
        .commit()
}

/** Composes the picker; every item it hands on is recorded in the returned list. */
internal fun AndroidComposeTestRule<*, *>.openPicker(vm: OrdersViewModel): MutableList<Added> {
    val added = mutableListOf<Added>()
    setContent { ItemPickerScreen(vm, onItemSelected = { item, q, p, d -> added += Added(item.id, q, p, d) }, onClose = {}) }
    return added
}

/** Waits for [condition], running what other threads (the manager's replies, the reader) posted to the main looper. */
internal fun AndroidComposeTestRule<*, *>.waitFor(condition: () -> Boolean) =
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitFor { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
