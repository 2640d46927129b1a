/*
 * Wraps a Bluetooth SPP barcode reader as a Compose effect result, so disposing the effect stops
 * the reader.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanlavo.orders.device.BluetoothSppBarcodeReader

class BluetoothReaderDisposable(private val btReader: BluetoothSppBarcodeReader) : DisposableEffectResult {
    override fun dispose() { btReader.stop() }
}
