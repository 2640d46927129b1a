/*
 * Passes the loaded sale document lines unchanged to the caller's result callback.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.OperationDTO

internal fun OrdersViewModel.loadSaleDocumentLinesCallback(onResult: (List<OperationDTO>) -> Unit, lines: List<OperationDTO>) {
                onResult(lines)
            }
