/*
 * Runs order saving end to end under Robolectric with Compose, against the local server that
 * TestManager starts. The view model is given a partner and one row, and a draft is saved before
 * any UI exists. SubmitOrderSection is then hosted in a NavHost that starts at "orders" and moves
 * to "new_order" once composed. The test clicks save, waits for the rule dialog, and confirms it.
 * It then expects navigation back to "orders", the posted rows and applied rules to be readable
 * from the server, and the draft to be gone.
 */
package com.lanlavo.orders.submit

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.screens.SubmitOrderSection
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.saveOrderDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Saving from the screen, through the rule dialog, to a new document at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubmitOrderSectionTest {
    /**
     * The rule hosts content in a bare ComponentActivity, so setContent can compose any tree the
     * test builds.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun savedOrderIsANewDocumentWithTheRulesShownAndApplied() {
        // This must run before the view model does any network work, because it writes the
        // server's port into app_settings and re-initialises RetrofitClient.
        val manager = TestManager.start(app)
        try {
            val vm = OrdersViewModel()
            // Partner 3 is a wholesaler (group "02"): the stand-in's rule takes 5% off.
            vm.startOrder(loadedState(), 3, Triple(2, 3.0, 1.25))
            // The draft is saved first so that the final null check shows a successful submit
            // removes it.
            vm.saveOrderDraft(app)
            // lateinit because the controller is only created inside composition but is read later
            // from waitUntil.
            lateinit var nav: NavHostController
            compose.setContent {
                nav = rememberNavController()
                NavHost(nav, startDestination = "orders") {
                    composable("orders") { Text("Поръчки") }
                    composable("new_order") {
                        val host = remember { SnackbarHostState() }
                        Column {
                            SubmitOrderSection(nav, vm, 1, 2, host)
                            // The same host goes to the section and to SnackbarHost, so any
                            // snackbar the section posts is actually rendered.
                            SnackbarHost(host)
                        }
                    }
                }
                // Navigating after the graph exists leaves "orders" beneath "new_order" on the
                // back stack, which is where the wait below expects to land.
                LaunchedEffect(Unit) { nav.navigate("new_order") }
            }

            compose.onNodeWithText("Запиши поръчката").performClick()
            // The dialog appears only after the section's asynchronous work finishes, hence the
            // long timeout. The substring match is needed because the rule name sits inside a
            // longer text.
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText("Търговци на едро −5%", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The price stays at 1.25 because the rule changes only the discount, which goes from
            // the row's 0% to the rule's 5%.
            compose.onNodeWithText("Цена: 1.25 → 1.25").assertExists()
            compose.onNodeWithText("Отстъпка: 0.00% → 5.00%").assertExists()
            // onNodeWithText matches whole texts by default, so "Запиши" finds the dialog's
            // confirm button and not "Запиши поръчката".
            compose.onNodeWithText("Запиши").performClick()
            // waitForIdle inside the condition lets recomposition and navigation settle before
            // each check of the route.
            compose.waitUntil(20_000) { compose.waitForIdle(); nav.currentDestination?.route == "orders" }

            // The seed holds orders 1-3, so this one is number 4.
            val rows = manager.operations().filter { it["operation_type"].asInt == OperationType.ORDER && it["document_number"].asInt == 4 }
            // The single row keeps good 2 and quantity 3.0 from startOrder, and its discount
            // becomes 5.0 from the rule.
            assertEquals(listOf(Triple(2, 3.0, 5.0)), rows.map { Triple(it["good_id"].asInt, it["qtty"].asDouble, it["discount"].asDouble) })
            assertEquals(listOf(3), rows.map { it["partner_id"].asInt })
            // runBlocking lets the test thread call the suspending API directly. orEmpty turns a
            // missing body into an empty list, so the assertion fails with a readable diff.
            val rules = runBlocking { RetrofitClient.getApiService().getAppliedRulesForDocument(OperationType.ORDER, 4).body().orEmpty() }
            assertEquals(listOf("Търговци на едро −5%"), rules.map { it.name })
            assertNull(draftJson(app))
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            manager.stop()
        }
    }
}
