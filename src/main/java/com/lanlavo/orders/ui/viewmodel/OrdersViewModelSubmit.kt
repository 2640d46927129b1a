package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationResponseDTO
import com.lanlavo.orders.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.orders.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.orders.data.model.priceRulePreviewRequestFor
import com.lanlavo.orders.sync.SyncScheduler
import com.lanlavo.orders.util.ApiErrorMessages
import com.lanlavo.orders.util.AppUserPreferences
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Поръчката, готова за изпращане: редовете преди и след ценовите правила. */
data class PreparedOrder(
    /** Състоянието при натискане на „Запиши“ (за бележката при печат). */
    val state: NewOrderUiState,
    /** Редовете без правила; те отиват в офлайн опашката, която прилага правилата сама. */
    val rows: List<CreateOperationDTO>,
    val rowsToSend: List<CreateOperationDTO>,
    val previewRows: List<OrderRulePreviewRow>,
    val ruleNames: List<String>
)

/** Какво следва след „Запиши“. */
sealed class SubmitOrderOutcome {
    /** Записът е отказан; поръчката остава на екрана. */
    data class Refused(val message: String) : SubmitOrderOutcome()

    /** Правилата променят цени или отстъпки: потвърждение от потребителя. */
    data class Confirm(val order: PreparedOrder) : SubmitOrderOutcome()

    /** Документът е записан в Мениджъра; [printJob] е печатът на бележката, ако е пуснат. */
    data class Saved(val documentNumber: Int?, val printJob: Job?) : SubmitOrderOutcome()

    /** Няма връзка: поръчката чака в офлайн опашката. */
    data class Queued(val message: String) : SubmitOrderOutcome()
}

private const val QUEUED_MESSAGE =
    "Няма връзка с Мениджъра. Поръчката е запазена и ще бъде изпратена автоматично."

/**
 * Проверява поръчката, строи редовете и (когато потребителят може да прилага правила) пита
 * Мениджъра какво правят ценовите правила. Ако правилата променят нещо, връща [SubmitOrderOutcome.Confirm];
 * иначе изпраща веднага. [onOutcome] се вика на главната нишка.
 */
fun OrdersViewModel.prepareSubmitWithPriceRules(
    context: Context,
    objectId: Int,
    userId: Int,
    onPrinting: () -> Unit = { maybeQueueOrderPrintToast(context) },
    onPrintError: (String) -> Unit = { maybeQueueOrderPrintResult(it, context) },
    onOutcome: (SubmitOrderOutcome) -> Unit
) {
    val state = _newOrderState.value
    if (state.selectedPartner == null) {
        onOutcome(SubmitOrderOutcome.Refused("Изберете контрагент."))
        return
    }
    if (state.selectedRows.isEmpty()) {
        onOutcome(SubmitOrderOutcome.Refused("Добавете поне един артикул."))
        return
    }
    val app = context.applicationContext
    _newOrderState.value = state.copy(isSaving = true, error = null)
    viewModelScope.launch {
        val rows = buildOrderOperationRows(state, objectId, userId)
        // null: the manager cannot be reached, so the order is queued.
        val prepared: Any? = withContext(Dispatchers.IO) {
            if (!isManagerReachableQuick(app)) return@withContext null
            if (!state.allowPriceRules) {
                return@withContext PreparedOrder(state, rows, rows, emptyList(), emptyList())
            }
            try {
                // With no active rules at the manager there is nothing to preview.
                val active = api.getActivePriceRules().body()
                if (active != null && active.error == null && active.rules.isEmpty()) {
                    return@withContext PreparedOrder(state, rows, rows, emptyList(), emptyList())
                }
                val requests = rows.map { priceRulePreviewRequestFor(it) }
                val resp = api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(requests))
                // A manager without the batch endpoint is asked line by line.
                val lineByLine = resp.code() == 404
                val body = if (lineByLine) {
                    val lines = requests.map { api.previewPriceRule(it).body() }
                    if (lines.any { it == null }) null
                    else PriceRulePreviewBatchResponseDTO(lines.filterNotNull(), lines.firstNotNullOfOrNull { it?.stopMessage })
                } else resp.body()
                val ok = resp.isSuccessful || lineByLine
                // A stop message (e.g. a partner with stopped deliveries) refuses the order.
                if (ok && !body?.stopMessage.isNullOrBlank()) {
                    return@withContext SubmitOrderOutcome.Refused(body!!.stopMessage!!)
                }
                val results = if (ok && body != null) body.results.orEmpty() else emptyList()
                val (previewRows, ruleNames) = priceRulePreviewRows(rows, results)
                PreparedOrder(state, rows, applyPriceRulePreview(rows, results), previewRows, ruleNames)
            } catch (e: IOException) {
                null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Без успешен preview редовете се пращат без приложени правила.
                PreparedOrder(state, rows, rows, emptyList(), emptyList())
            }
        }
        when (prepared) {
            null -> onOutcome(queueOrder(app, rows))
            is SubmitOrderOutcome.Refused -> {
                _newOrderState.value = _newOrderState.value.copy(isSaving = false)
                onOutcome(prepared)
            }
            is PreparedOrder -> if (prepared.previewRows.isEmpty()) {
                sendPreparedOrder(app, prepared, onPrinting, onPrintError, onOutcome)
            } else {
                // The dialog decides; saving stays off until then.
                _newOrderState.value = _newOrderState.value.copy(isSaving = false)
                onOutcome(SubmitOrderOutcome.Confirm(prepared))
            }
        }
    }
}

/**
 * Изпраща редовете (след правилата) с createOperation. Номерът на документа е "acct" или
 * "document_number" от отговора. Без връзка поръчката отива в офлайн опашката.
 */
fun OrdersViewModel.sendPreparedOrder(
    context: Context,
    order: PreparedOrder,
    onPrinting: () -> Unit = { maybeQueueOrderPrintToast(context) },
    onPrintError: (String) -> Unit = { maybeQueueOrderPrintResult(it, context) },
    onOutcome: (SubmitOrderOutcome) -> Unit
) {
    val app = context.applicationContext
    _newOrderState.value = _newOrderState.value.copy(isSaving = true, error = null)
    viewModelScope.launch {
        // The document number (0 when the answer has none), the manager's error text, or null
        // when there is no connection.
        val sent: Any? = withContext(Dispatchers.IO) {
            try {
                val response = api.createOperation(order.rowsToSend)
                if (response.isSuccessful) {
                    val bodyString = response.body()?.string().orEmpty()
                    runCatching {
                        val obj = Gson().fromJson(bodyString, JsonObject::class.java)
                        when {
                            obj?.get("acct") != null -> obj.get("acct").asInt
                            else -> Gson().fromJson(obj, OperationResponseDTO::class.java)?.documentNumber
                        }
                    }.getOrNull() ?: 0
                } else {
                    ApiErrorMessages.fromResponse(response)
                }
            } catch (e: IOException) {
                null
            }
        }
        when (sent) {
            null -> onOutcome(queueOrder(app, order.rows))
            is String -> {
                _newOrderState.value = _newOrderState.value.copy(isSaving = false)
                onOutcome(SubmitOrderOutcome.Refused(sent))
            }
            is Int -> {
                val documentNumber = sent.takeIf { it > 0 }
                clearOrderAfterSave(app)
                // The receipt shows the rows as sent: price, discount and quantity after the rules.
                val sentRows = order.state.selectedRows.zip(order.rowsToSend) { row, sent ->
                    row.copy(quantity = sent.qtty, priceOut = sent.priceOut, lineDiscountPercent = sent.discount)
                }
                val printed = order.state.copy(selectedRows = sentRows, documentDiscountPercent = 0.0, maxDiscountPercent = 100.0)
                val printJob = maybeQueueOrderPrint(app, printed, documentNumber, onPrinting, onPrintError)
                onOutcome(SubmitOrderOutcome.Saved(documentNumber, printJob))
            }
        }
    }
}

/** Поръчката отива в офлайн опашката и синхронизацията тръгва веднага. */
private fun OrdersViewModel.queueOrder(app: Context, rows: List<CreateOperationDTO>): SubmitOrderOutcome {
    OfflineOrderRepository.get(app).enqueue(rows)
    SyncScheduler.triggerImmediateNow(app)
    clearOrderAfterSave(app)
    return SubmitOrderOutcome.Queued(QUEUED_MESSAGE)
}

/** След запис: празна поръчка (обектът остава) и без чернова. */
private fun OrdersViewModel.clearOrderAfterSave(app: Context) {
    selectPartner(null)
    val s = _newOrderState.value
    _newOrderState.value = s.copy(
        isSaving = false,
        selectedRows = emptyList(),
        note = "",
        documentDiscountPercent = 0.0,
        deliveryDaysOffset = if (s.applyDeliveryDateToNextOrder) s.deliveryDaysOffset else 0,
        deliveryDate = if (s.applyDeliveryDateToNextOrder) s.deliveryDate else LocalDate.now()
    )
    clearOrderDraft(app)
}

/**
 * При включен печат (`print_order_enabled`) и избран принтер печата бележката на записаната
 * поръчка чрез [printSavedOrderReceipt]. Връща работата по печата или null, ако не се печата.
 */
internal fun OrdersViewModel.maybeQueueOrderPrint(
    ctx: Context,
    state: NewOrderUiState,
    documentNumber: Int?,
    onPrinting: () -> Unit,
    onPrintError: (String) -> Unit
): Job? {
    val userPrefs = AppUserPreferences.prefs(ctx)
    if (!userPrefs.getBoolean("print_order_enabled", false)) return null
    val printer = resolveThermalPrinter(userPrefs)
    if (printer == null) {
        onPrintError("Няма избран принтер в настройки.")
        return null
    }
    onPrinting()
    val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    return viewModelScope.launch(Dispatchers.IO) {
        try {
            printSavedOrderReceipt(ctx, prefs, state, printer, documentNumber)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            withContext(Dispatchers.Main) { onPrintError(e.message ?: e.javaClass.simpleName) }
        }
    }
}
