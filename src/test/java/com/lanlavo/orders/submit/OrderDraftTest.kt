/*
 * Checks that an order being entered survives a restart through OrderDraftEffect. Composed with
 * one view model, the effect saves the draft JSON to app_settings. When it is switched to a fresh
 * view model with loaded lists, that view model gets the partner, rows and note back.
 */
package com.lanlavo.orders.submit

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.OrderDraftEffect
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrderDraftTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startedOrderComesBackInANewViewModel() {
        // The manager is needed only to load the lists. It is stopped once loadedState returns, so
        // the draft path runs without a server.
        val state = TestManager.start(app).let { m -> loadedState().also { m.stop() } }
        val first = OrdersViewModel().apply { _newOrderState.value = state }
        val current = mutableStateOf(first)
        compose.setContent { OrderDraftEffect(current.value) }

        compose.runOnIdle { first.startOrder(state, 3, Triple(2, 3.0, 1.25)) }
        // waitForIdle inside the condition lets the effect recompose and write before the saved
        // JSON is read.
        compose.waitUntil(10_000) { compose.waitForIdle(); draftJson(app)?.contains("\"partnerId\":3") == true }

        // As after a restart: a new view model whose lists are loaded gets the order back.
        val second = OrdersViewModel().apply { _newOrderState.value = state }
        compose.runOnIdle { current.value = second }
        compose.waitUntil(10_000) { compose.waitForIdle(); second.newOrderState.value.selectedPartner?.id == 3 }
        val restored = second.newOrderState.value
        assertEquals(listOf(Triple(2, 3.0, 1.25)), restored.selectedRows.map { Triple(it.item.id, it.quantity, it.priceOut) })
        assertEquals("Тест", restored.note)
    }
}
