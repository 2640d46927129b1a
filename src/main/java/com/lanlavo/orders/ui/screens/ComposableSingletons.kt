package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Each lambda is created once, when the object is first used, so every caller shares the same
 * instance and recomposition never allocates a new one. None of them capture any values.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver fits content slots such as a Button's, which lay their children out in
     * a Row.
     */
    val lambda1: @Composable (RowScope.() -> Unit) = { Text(text = "Сканирай QR от Мениджъра") }
    val lambda2: @Composable (RowScope.() -> Unit) = { Text(text = "Запази") }
    /**
     * One line with an ellipsis keeps a narrow button from wrapping its label onto a second line.
     */
    val lambda3: @Composable (RowScope.() -> Unit) = { Text(text = "Добави", overflow = TextOverflow.Ellipsis, maxLines = 1) }
    val lambda4: @Composable (RowScope.() -> Unit) = { Text(text = "Изтрий", overflow = TextOverflow.Ellipsis, maxLines = 1) }
    val lambda5: @Composable () -> Unit = { Text("Коя буква е с четима кирилица?") }
    /**
     * This has the same text as lambda2 but is a separate value, so editing one label leaves the
     * other unchanged.
     */
    val lambda6: @Composable (RowScope.() -> Unit) = { Text(text = "Запази") }
    val lambda7: @Composable (RowScope.() -> Unit) = { Text(text = "Отказ") }
    val lambda8: @Composable (RowScope.() -> Unit) = { Text(text = "Избери Bluetooth устройство") }
    val lambda11: @Composable () -> Unit = { Text("Добавяне на принтер") }
    val lambda12: @Composable () -> Unit = { Text("Bluetooth") }
    val lambda13: @Composable () -> Unit = { Text("LAN") }
    val lambda14: @Composable (RowScope.() -> Unit) = { Text(text = "Разреши Bluetooth") }
    val lambda15: @Composable () -> Unit = { Text("Име") }
    val lambda16: @Composable () -> Unit = { Text("IP:Порт") }
    val lambda18: @Composable (RowScope.() -> Unit) = { Text(text = "Отказ") }
    val lambda19: @Composable (RowScope.() -> Unit) = { Text(text = "Добави") }
    val lambda20: @Composable (RowScope.() -> Unit) = { Text(text = "Затвори") }
    val lambda21: @Composable () -> Unit = { Text("Bluetooth скенер") }
    val lambda22: @Composable (RowScope.() -> Unit) = { Text(text = "Разреши Bluetooth") }
    val lambda24: @Composable () -> Unit = { Text("Manager IP адрес") }
    val lambda25: @Composable () -> Unit = { Text("Manager порт") }
    /**
     * The icon has no visible text, so accessibility services announce this contentDescription
     * instead.
     */
    val lambda27: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    val lambda28: @Composable () -> Unit = { Text("Настройки") }
}
