/*
 * Prints a just-saved order on a thermal printer and shows a toast before and after sending. It
 * reads the registration and operator name from SharedPreferences, then builds ESC/POS bytes from
 * the order state under the printer's protocol and code page. It sends those bytes and shows the
 * returned message. Only the toasts are switched to Dispatchers.Main.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.google.gson.Gson
import com.lanlavo.orders.data.model.RegistrationDTO
import com.lanlavo.orders.util.OrderReceiptFormatter
import com.lanlavo.orders.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.printSavedOrderReceipt(
    ctx: Context,
    prefs: SharedPreferences,
    state: NewOrderUiState,
    printer: OrdersViewModel.ResolvedThermalPrinter,
    documentNumber: Int?
) {
    withContext(Dispatchers.Main) {
            Toast.makeText(
                ctx,
                "Поръчката е записана. Изпращане към принтер...",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Missing, blank or unparsable registration JSON all yield null instead of throwing, so
        // the receipt is still built.
        val registration = runCatching {
            prefs.getString("registration_json", null)?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let {
                Gson().fromJson(it, RegistrationDTO::class.java)
            }
        }.getOrNull()
        val operatorName = prefs.getString("user_name", "") ?: ""
        val maxDocumentDiscountPercent = allowedMaxDiscountPercent(state)
        // A blank or missing company name becomes null rather than an empty string.
        val partnerName = state.selectedPartner?.company?.trim().orEmpty().takeIf { it.isNotBlank() }
        // The receipt is built inside withEscPosSettings, so the printer's protocol and code page
        // apply while the bytes are formatted.
        val escPosBytes = OrderReceiptFormatter.withEscPosSettings(printer.protocol, printer.codePage) {
            OrderReceiptFormatter.buildEscPos(
                registration = registration,
                rows = state.selectedRows,
                documentDiscountPercent = state.documentDiscountPercent,
                maxDiscountPercent = maxDocumentDiscountPercent,
                userName = operatorName,
                documentNumber = documentNumber,
                partnerCompanyName = partnerName,
                paperWidthMm = printer.paperMm,
                vatIncluded = state.vatIncluded,
                orderNote = state.note.trim().takeIf { it.isNotEmpty() },
                templateType = OrderReceiptFormatter.ReceiptTemplateType.ORDER
            )
        }
        // Whatever message this send returns is shown to the user as is in the long toast below.
        val printMessage = SettingsDiagnostics.sendThermalEscPos(
            context = ctx,
            printerType = printer.type,
            address = printer.address,
            data = escPosBytes,
            escPosProtocol = printer.protocol
        )
        withContext(Dispatchers.Main) {
            Toast.makeText(ctx, printMessage, Toast.LENGTH_LONG).show()
        }

}
