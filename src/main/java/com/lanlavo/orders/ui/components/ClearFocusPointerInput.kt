/*
 * Pointer-input handler that runs clearFocusOnTap for each gesture, so any tap on the modified
 * area drops focus and dismisses the keyboard.
 */
package com.lanlavo.orders.ui.components

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Holds the focus manager, keyboard controller, context and view so that each gesture can pass
 * them on.
 */
internal class ClearFocusPointerInput(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context,
    private val view: View
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture restarts after all pointers lift, so every new tap clears focus again,
        // not only the first.
        awaitEachGesture {
            clearFocusOnTap(focusManager, keyboardController, context, view)
        }
    }
}
