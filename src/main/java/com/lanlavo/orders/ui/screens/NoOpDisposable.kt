/*
 * A Compose effect result whose disposal does nothing, for effects with nothing to release.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
