/*
 * Reprints an order receipt on the configured thermal printer and reports the outcome as a message
 * through onFinished. execute checks the print toggle, asks the view model for a printer, then
 * asks it for the print rows and order note; each failed check posts its own notice and returns
 * early. Otherwise it reads the registration, user name, discount cap and VAT flag from
 * app_settings, builds ESC/POS bytes under the printer's protocol and code page, sends them, and
 * reports the send result.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.RegistrationDTO
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.orders.util.OrderReceiptFormatter
import com.lanlavo.orders.util.SettingsDiagnostics
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReprintOrderReceiptAction(
    private val app: Context,
    private val viewModel: OrdersViewModel,
    private val operationRows: List<OperationDTO>,
    private val partnerCompanyName: String?,
    private val onFinished: (String) -> Unit,
    private val documentNumber: Int,
    private val printedAt: LocalDateTime
) {
    /**
     * Every notice is posted through withContext(Dispatchers.Main), so onFinished runs on the main
     * dispatcher, while the preference reads and the send run on the caller's dispatcher.
     */
    suspend fun execute() {
        // Receipt data comes from the app_settings store, while the print toggle and the printer
        // choice come from the separate user preference store.
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userPrefs = AppUserPreferences.prefs(app)
        // A missing toggle reads as false, so printing stays off until it is enabled.
        if (!userPrefs.getBoolean("print_order_enabled", false)) {
            withContext(Dispatchers.Main) {
                ReprintPrinterDisabledNotice(onFinished).execute()
            }
            return
        }
        val printer = viewModel.resolveThermalPrinter(userPrefs)
        if (printer == null) {
            withContext(Dispatchers.Main) {
                ReprintNoPrinterNotice(onFinished).execute()
            }
            return
        }
        // The returned order note goes to buildEscPos as orderNote.
        val (orderNote, printRows) = viewModel.resolveThermalReprintRows(operationRows)
        if (printRows.isEmpty()) {
            withContext(Dispatchers.Main) {
                ReprintNoRowsNotice(onFinished).execute()
            }
            return
        }
        // A missing or unparsable stored registration is treated as absent.
        val registration = runCatching {
            prefs.getString("registration_json", null)
                ?.trim()
                .orEmpty()
                .takeIf { it.isNotEmpty() }
                ?.let { raw ->
                    Gson().fromJson(raw, RegistrationDTO::class.java)
                }
        }.getOrNull()
        val userName = prefs.getString("user_name", "").orEmpty()
        // Clamped to 0..100: a stored 150 becomes 100, -5 becomes 0, and an absent value gives
        // 100.
        val maxDiscount = prefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
        val vatIncluded = prefs.getBoolean("vat_included", true)
        // Whitespace-only names become null, e.g. "  " gives null while " AB " gives "AB".
        val partnerName = partnerCompanyName?.trim()?.takeIf { it.isNotBlank() }
        val bytes = OrderReceiptFormatter.withEscPosSettings(
            protocol = printer.protocol,
            codePage = printer.codePage
        ) {
            OrderReceiptFormatter.buildEscPos(
                registration = registration,
                rows = printRows,
                documentDiscountPercent = 0.0,
                maxDiscountPercent = maxDiscount,
                userName = userName,
                documentNumber = documentNumber,
                partnerCompanyName = partnerName,
                paperWidthMm = printer.paperMm,
                printedAt = printedAt,
                vatIncluded = vatIncluded,
                orderNote = orderNote,
                pricesAlreadyDiscounted = true,
                templateType = OrderReceiptFormatter.ReceiptTemplateType.REPRINT_ORDER
            )
        }
        val result = SettingsDiagnostics.sendThermalEscPos(
            context = app,
            printerType = printer.type,
            address = printer.address,
            data = bytes,
            escPosProtocol = printer.protocol
        )
        // A null send result is reported with a fixed success message; any other string is passed
        // through unchanged.
        withContext(Dispatchers.Main) {
            ReprintResultNotice(onFinished, result ?: "Успешен печат").execute()
        }
    }
}
