/*
 * Holds fixed label, title and icon slots for the settings screens and their printer, scanner and
 * code-page dialogs, each as a composable lambda. Slots typed with a RowScope receiver fit button
 * content. Slots typed as plain composable lambdas fit titles, chips and field labels.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Each property is set once when the object initializes, so callers get the same lambda instance
 * on every recomposition instead of a new one.
 */
internal object SettingsSlots {
    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons such as Button and
     * TextButton, so the value can be passed straight in as button content.
     */
    val scanManagerQrLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Сканирай QR от Мениджъра") }
    val saveManagerLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Запази") }
    /**
     * One line with an ellipsis keeps a narrow button from growing taller when the label does not
     * fit.
     */
    val addPrinterLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Добави", overflow = TextOverflow.Ellipsis, maxLines = 1) }
    val deletePrinterLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Изтрий", overflow = TextOverflow.Ellipsis, maxLines = 1) }
    /**
     * With no receiver, this type fits parameters such as dialog titles, chip labels and text
     * field labels.
     */
    val codePagePickTitle: @Composable () -> Unit = { Text("Коя буква е с четима кирилица?") }
    /**
     * This has the same text as saveManagerLabel but is a separate value, so editing one label
     * leaves the other unchanged.
     */
    val codePageSaveLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Запази") }
    val codePageCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Отказ") }
    val chooseScannerLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Избери Bluetooth устройство") }
    val addPrinterTitle: @Composable () -> Unit = { Text("Добавяне на принтер") }
    val bluetoothChipLabel: @Composable () -> Unit = { Text("Bluetooth") }
    val lanChipLabel: @Composable () -> Unit = { Text("LAN") }
    val printerAllowBluetoothLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Разреши Bluetooth") }
    val printerNameLabel: @Composable () -> Unit = { Text("Име") }
    val printerAddressLabel: @Composable () -> Unit = { Text("IP:Порт") }
    val addPrinterCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Отказ") }
    val addPrinterConfirmLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Добави") }
    val scannerCloseLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Затвори") }
    val scannerDialogTitle: @Composable () -> Unit = { Text("Bluetooth скенер") }
    val scannerAllowBluetoothLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Разреши Bluetooth") }
    val managerIpLabel: @Composable () -> Unit = { Text("Manager IP адрес") }
    val managerPortLabel: @Composable () -> Unit = { Text("Manager порт") }
    /**
     * contentDescription gives screen readers a label for this icon-only button, and the
     * AutoMirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    val settingsTitle: @Composable () -> Unit = { Text("Настройки") }
}
