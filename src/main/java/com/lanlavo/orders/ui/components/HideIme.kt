package com.lanlavo.orders.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Скрива клавиатурата от прозореца на [view]. */
internal fun hideIme(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Скрива клавиатурата и от фокусирания изглед на активността (диалозите имат свой прозорец).
 * Контекст без активност не прави нищо.
 */
internal fun hideImeForActivity(context: Context) {
    var c: Context? = context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    val activity = c as? Activity ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    val focused = activity.currentFocus ?: activity.window?.decorView ?: return
    imm.hideSoftInputFromWindow(focused.windowToken, 0)
}
