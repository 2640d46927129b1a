package com.lanlavo.orders.picker

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.util.ScannerPreferences
import com.lanlavo.stubs.ManagerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The item picker with the stand-in's goods, behind the gate. */
@RunWith(RobolectricTestRunner::class)
class ItemPickerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var manager: ManagerStandIn

    @Before
    fun start() {
        manager = TestManager.start(app)
    }

    @After
    fun stop() = manager.stop()

    @Test
    fun searchGroupTreeAndQuickAdd() {
        scannerSettings(app, ScannerPreferences.MODE_NONE, qtyOne = true)
        val added = compose.openPicker(pickerViewModel())
        val search = compose.onNode(hasText("Търсене на стока"))

        // Part of a name: the deleted 0.33 l water stays out; part of a code; the hidden group's item is not found.
        search.performTextInput("вода")
        compose.onNodeWithText("Минерална вода 0.5 л").assertExists()
        compose.onNodeWithText("Минерална вода 1.5 л").assertExists()
        compose.onNodeWithText("Минерална вода 0.33 л (спряна)").assertDoesNotExist()
        search.performTextReplacement("110")
        compose.onNodeWithText("Лимонада 2 л").assertExists()
        compose.onNodeWithText("Портокалов сок 1 л").assertExists()
        search.performTextReplacement("Мостра")
        compose.onNodeWithText("Няма намерени стоки").assertExists()
        compose.onNodeWithContentDescription("Изчисти търсенето").performClick()

        // Root groups with the counts of their own and sub-groups' items; "Скрити" is hidden.
        compose.onNodeWithText("Избери група").assertExists()
        compose.onNodeWithText("Скрити").assertDoesNotExist()
        compose.onNode(hasText("Напитки") and hasText("4")).assertExists()
        compose.onNode(hasText("Храни") and hasText("3")).performClick()
        compose.onNode(hasText("Колбаси") and hasText("1")).assertExists()
        compose.onNodeWithText("Вафла с какао 50 г").assertExists()

        // Quick add: a piece item goes in with 1 at its price; the weighed one asks for a quantity.
        compose.onNodeWithText("Вафла с какао 50 г").performClick()
        compose.onNodeWithText("Колбаси").performClick()
        compose.onNodeWithText("Луканка суха").performClick()
        compose.onNode(hasText("Количество")).performTextReplacement("0.75")
        compose.onNodeWithContentDescription("Готово").performClick()
        compose.waitForIdle()
        assertEquals(listOf(Added(5, 1.0, 0.95, 0.0), Added(7, 0.75, 32.0, 0.0)), added)
    }

    @Test
    fun favouriteAndDescription() {
        scannerSettings(app, ScannerPreferences.MODE_NONE, qtyOne = false)
        val vm = pickerViewModel()
        compose.openPicker(vm)
        compose.onNode(hasText("Търсене на стока")).performTextInput("сок")

        // Swiping right shows the favourite button; the manager stores it and the row shows the marker.
        compose.onNodeWithText("Портокалов сок 1 л").performTouchInput { swipeRight() }
        compose.onNodeWithContentDescription("Добави в любими").performClick()
        compose.waitFor { vm.newOrderState.value.partnerItemMarkers[4] == OperationType.FAVORITE }
        compose.onNodeWithContentDescription("Любима стока").assertExists()
        assertEquals(1, compose.onAllNodesWithContentDescription("Любима стока").fetchSemanticsNodes().size)

        // Swiping left opens the description with the image names from the manager.
        compose.onNodeWithText("Портокалов сок 1 л").performTouchInput { swipeLeft() }
        compose.waitForText("1102_front.jpg")
        compose.onNodeWithText("Натурален сок от портокали", substring = true).assertExists()
        compose.onNodeWithText("1102_back.jpg").assertExists()
    }
}
