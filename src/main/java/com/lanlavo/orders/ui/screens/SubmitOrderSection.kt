/*
 * Turns the order-submit button into a round trip through the view model. A click calls
 * prepareSubmitWithPriceRules, and every result comes back through onOutcome. Confirm stores a
 * PreparedOrder, which opens the price-rule dialog; its confirm button calls sendPreparedOrder
 * with the same callbacks. Queued and Saved both leave the screen, and Saved first waits for any
 * print job and shows a print error if one was reported. OrderDraftEffect restores the draft once
 * per view model and then saves it whenever a tracked order field changes.
 */
package com.lanlavo.orders.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.orders.ui.viewmodel.OrderRulePreviewRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.PreparedOrder
import com.lanlavo.orders.ui.viewmodel.SubmitOrderOutcome
import com.lanlavo.orders.ui.viewmodel.prepareSubmitWithPriceRules
import com.lanlavo.orders.ui.viewmodel.restoreOrderDraft
import com.lanlavo.orders.ui.viewmodel.saveOrderDraft
import com.lanlavo.orders.ui.viewmodel.sendPreparedOrder
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Бутонът „Запиши поръчката“, диалогът с промените от ценовите правила и съобщенията.
 * След запис (или опашка) се връща към списъка с поръчки; при печат изчаква бележката.
 */
@Composable
fun SubmitOrderSection(
    navController: NavController,
    viewModel: OrdersViewModel,
    currentObjectId: Int,
    currentUserId: Int,
    snackbarHostState: SnackbarHostState
) {
    // Both the Toasts and the view-model calls take this context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by viewModel.newOrderState.collectAsState()
    // The dialog shows while this holds an order; dismissing it or pressing either button clears
    // it.
    var confirmOrder by remember { mutableStateOf<PreparedOrder?>(null) }
    // The print error arrives before the print job ends; it is shown before leaving the screen.
    var printError by remember { mutableStateOf<String?>(null) }

    // The snackbar runs in the composition's scope, so it is cancelled if this section leaves
    // composition.
    val onPrinting: () -> Unit = { scope.launch { PrintingSnackbarCoroutine(snackbarHostState)() } }
    val onPrintError: (String) -> Unit = { err -> printError = err }
    // Prepare and send get the same handler, so the outcome of a confirmed dialog is routed here a
    // second time, where it can be Saved or Queued.
    val onOutcome: (SubmitOrderOutcome) -> Unit = { outcome ->
        when (outcome) {
            is SubmitOrderOutcome.Refused ->
                scope.launch { MessageSnackbarCoroutine(snackbarHostState, outcome.message)() }
            is SubmitOrderOutcome.Confirm -> confirmOrder = outcome.order
            is SubmitOrderOutcome.Queued -> {
                Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                navController.popBackStack()
            }
            is SubmitOrderOutcome.Saved -> scope.launch {
                // A null job means nothing is printing, and the toast is shown at once. For
                // example, documentNumber 42 gives "Поръчката № 42 е записана." and a null number
                // drops the "№" part.
                val job = outcome.printJob
                if (job == null) {
                    val number = outcome.documentNumber?.let { " № $it" }.orEmpty()
                    Toast.makeText(context, "Поръчката$number е записана.", Toast.LENGTH_SHORT).show()
                }
                // Joining first lets an error reported while printing reach printError before the
                // screen is left; a null job skips the wait.
                job?.join()
                // Any snackbar still on screen, such as the printing one, is dismissed so the
                // error snackbar comes up straight away.
                printError?.let { err ->
                    snackbarHostState.currentSnackbarData?.dismiss()
                    PrintResultSnackbarCoroutine(snackbarHostState, err)()
                }
                // This runs after the job and any error snackbar are handled, so the screen closes
                // after the print result.
                navController.popBackStack()
            }
        }
    }

    // Each click clears the previous attempt's error, and the button stays disabled while saving
    // so one order cannot be sent twice.
    Button(
        onClick = {
            printError = null
            viewModel.prepareSubmitWithPriceRules(
                context,
                currentObjectId,
                currentUserId,
                onPrinting,
                onPrintError,
                onOutcome
            )
        },
        enabled = !state.isSaving,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        if (state.isSaving) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text("Запиши поръчката")
        }
    }

    confirmOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { confirmOrder = null },
            title = { Text("Ценови правила") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The rule names line appears only when at least one rule applied; the rows
                    // are listed either way.
                    if (order.ruleNames.isNotEmpty()) {
                        Text(
                            "Приложени правила: " + order.ruleNames.joinToString(", "),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // The 320dp cap makes a long list scroll inside the dialog instead of pushing
                    // its buttons off screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        items(order.previewRows) { row ->
                            RulePreviewLine(row)
                            HorizontalDivider()
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmOrder = null
                    viewModel.sendPreparedOrder(context, order, onPrinting, onPrintError, onOutcome)
                }) { Text("Запиши") }
            },
            dismissButton = {
                TextButton(onClick = { confirmOrder = null }) { Text("Отказ") }
            }
        )
    }
}

/** Един ред от диалога: артикул, количество, цена и отстъпка преди → след правилата. */
@Composable
private fun RulePreviewLine(row: OrderRulePreviewRow) {
    // Locale.US always puts a dot as the decimal separator. Quantity gets three decimals, so 1.5
    // shows as "1.500", and prices and discounts get two.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(row.itemName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        Text(
            "Количество: ${String.format(Locale.US, "%.3f", row.quantity)}",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Цена: ${String.format(Locale.US, "%.2f", row.initialPrice)} → ${String.format(Locale.US, "%.2f", row.finalPrice)}",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Отстъпка: ${String.format(Locale.US, "%.2f", row.initialDiscount)}% → ${String.format(Locale.US, "%.2f", row.finalDiscount)}%",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Черновата на поръчката: връща я при отваряне на екрана (и след рестарт), после я записва при
 * всяка промяна.
 */
@Composable
fun OrderDraftEffect(viewModel: OrdersViewModel) {
    val context = LocalContext.current
    val state by viewModel.newOrderState.collectAsState()
    // Keying on viewModel resets the flag when a different view model arrives, so saving waits for
    // that model's draft to be restored too.
    var restored by remember(viewModel) { mutableStateOf(false) }
    // Restoring runs once per view model, not on every recomposition, and the flag is set only
    // after restoreOrderDraft returns.
    LaunchedEffect(viewModel) {
        viewModel.restoreOrderDraft(context)
        restored = true
    }
    // Because restored is a key, flipping it to true restarts this effect, and the restored state
    // is saved once even if no field changes.
    LaunchedEffect(
        restored,
        state.selectedPartner,
        state.selectedLocation,
        state.selectedRows,
        state.note,
        state.documentDiscountPercent,
        state.deliveryDate
    ) {
        // Nothing is written before the draft is back, so an empty screen cannot overwrite it.
        if (restored) viewModel.saveOrderDraft(context)
    }
}
