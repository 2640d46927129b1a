/*
 * Drives the new-partner dialog on the screen opened by openNewOrder against the test manager.
 * Pressing "Създай" with an empty bulstat must show the prompt. A bulstat the manager knows must
 * add that company to the partner list and select it for the order.
 */
package com.lanlavo.orders.neworder

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** An empty bulstat is refused; one the stand-in's registry knows becomes the order's partner. */
@RunWith(RobolectricTestRunner::class)
class NewPartnerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun partnerFromBulstatIsCreatedAndSelected() {
        val manager = TestManager.start(RuntimeEnvironment.getApplication())
        try {
            val vm = OrdersViewModel()
            compose.openNewOrder(vm)
            compose.onNodeWithContentDescription("Нов контрагент").performClick()
            // First press while the field is still empty.
            compose.onNodeWithText("Създай").performClick()
            compose.onNodeWithText("Въведете ЕИК/БУЛСТАТ.").assertExists()

            // A bulstat the test manager resolves to "Пекарна Житен клас ЕООД".
            compose.onNodeWithText("ЕИК / БУЛСТАТ").performTextInput("204567891")
            compose.onNodeWithText("Създай").performClick()
            // waitForText polls for up to 20 s, since the lookup and creation answer later.
            compose.waitForText("Пекарна Житен клас ЕООД")
            val state = vm.newOrderState.value
            assertEquals("Пекарна Житен клас ЕООД", state.selectedPartner?.company)
            // The new partner must be placed so that the list stays sorted by company, not
            // appended at the end.
            assertEquals(state.partners.map { it.company }.sorted(), state.partners.map { it.company })
        } finally {
            manager.stop()
        }
    }
}
