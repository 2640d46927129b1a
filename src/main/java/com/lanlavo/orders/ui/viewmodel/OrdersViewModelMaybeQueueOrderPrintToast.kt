/*
 * Shows a short toast telling the user that printing is in progress.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun OrdersViewModel.maybeQueueOrderPrintToast(ctx: Context) {
            Toast.makeText(ctx, "Принтиране…", Toast.LENGTH_SHORT).show()
        }
