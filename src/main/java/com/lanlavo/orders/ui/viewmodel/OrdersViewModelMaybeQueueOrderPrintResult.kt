/*
 * Reports the outcome of a print with a short toast. A null error means success; any error message
 * is also logged under the FastOrderPrint tag.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal fun OrdersViewModel.maybeQueueOrderPrintResult(err: String?, ctx: Context) {
            if (err == null) {
                Toast.makeText(ctx, "Успешен печат", Toast.LENGTH_SHORT).show()
              } else {
                Log.w("FastOrderPrint", err)
                Toast.makeText(ctx, "Грешка при печат: $err", Toast.LENGTH_SHORT).show()
            }
        }
