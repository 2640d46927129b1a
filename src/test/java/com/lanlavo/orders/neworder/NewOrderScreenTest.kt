package com.lanlavo.orders.neworder

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.NewOrderScreen
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.addItemRow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The new order screen for user 2 (level 0) at object 1, with the stand-in's data loaded. */
internal fun AndroidComposeTestRule<*, *>.openNewOrder(vm: OrdersViewModel) {
    setContent { NewOrderScreen(rememberNavController(), vm, 1, "Склад София", 2) }
    // The view model answers on the main looper, which only runs when idled.
    waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        vm.newOrderState.value.let { !it.isLoading && it.items.isNotEmpty() }
    }
}

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Partner by name and by group tree, rows, the quantity keypad, removing a row. */
@RunWith(RobolectricTestRunner::class)
class NewOrderScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun key(label: String): SemanticsNodeInteraction =
        compose.onNode(hasText(label) and hasClickAction() and !hasSetTextAction())

    /** The node with [text] in the screen's list, scrolled into view. */
    private fun shown(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    private fun typeQuantity(vararg keys: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("⌫").fetchSemanticsNodes().isNotEmpty() }
        // The dialog scrolls; each key is brought into view before it is pressed.
        repeat(3) { key("⌫").performScrollTo().performClick() }
        keys.forEach { key(it).performScrollTo().performClick() }
        compose.onNodeWithText("Запази").performClick()
    }

    @Test
    fun partnerRowsKeypadAndRemoval() {
        val app = RuntimeEnvironment.getApplication()
        val manager = TestManager.start(app)
        try {
            val vm = OrdersViewModel()
            compose.openNewOrder(vm)
            assertEquals(6, vm.newOrderState.value.partners.size)

            // By part of the name: balance 67.80 - 20.00 paid, due 6 days ago; one favourite, one mandatory.
            compose.onNodeWithText("Търсене на контрагент").performTextInput("радост")
            compose.onNodeWithText("Магазин Радост ЕООД").performClick()
            compose.waitForText("Салдо: 47.80 (просрочено)")
            compose.onNodeWithText("Любими: 1 · Задължителни: 1").assertExists()
            // A row of the partner's mandatory item carries its marker.
            compose.runOnIdle { vm.addItemRow(vm.newOrderState.value.items.first { it.id == 3 }, 1.0, 2.60, 0.0) }
            shown("Задължителен артикул").assertExists()
            compose.onAllNodesWithContentDescription("Изтрий реда")[0].performClick()

            // By the group tree: "Заведения" covers its sub-groups' partners.
            shown("Смени").performClick()
            compose.onNodeWithContentDescription("Групи контрагенти").performClick()
            compose.onNodeWithText("Заведения").performClick()
            shown("Ресторант Старата къща").performClick()
            compose.waitForText("Салдо: 0.00")
            assertEquals(4, vm.newOrderState.value.selectedPartner?.id)

            // Rows as the item picker adds them.
            compose.runOnIdle {
                val items = vm.newOrderState.value.items
                vm.addItemRow(items.first { it.id == 1 }, 2.0, 0.90, 0.0)
                vm.addItemRow(items.first { it.id == 3 }, 1.0, 2.60, 0.0)
            }
            shown("1. Минерална вода 0.5 л").assertExists()
            shown("2 бр. × 0.90 = 1.80").assertExists()
            shown("2. Лимонада 2 л").assertExists()
            compose.onNodeWithText("Общо: 4.40").assertExists()

            // "2*3" on the keypad is 6; "1+" is refused and the row keeps 6.
            shown("1. Минерална вода 0.5 л").performClick()
            typeQuantity("2", "*", "3")
            shown("6 бр. × 0.90 = 5.40").assertExists()
            shown("1. Минерална вода 0.5 л").performClick()
            typeQuantity("1", "+")
            compose.onNodeWithText("Невалидно количество: \"1+\"").assertExists()
            compose.onNodeWithText("Отказ").performClick()
            assertEquals(6.0, vm.newOrderState.value.selectedRows[0].quantity, 1e-9)

            compose.onAllNodesWithContentDescription("Изтрий реда")[0].performClick()
            shown("1. Лимонада 2 л").assertExists()
            compose.onNodeWithText("Минерална вода 0.5 л", substring = true).assertDoesNotExist()
        } finally {
            manager.stop()
        }
    }
}
