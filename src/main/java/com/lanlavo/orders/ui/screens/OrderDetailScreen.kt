package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as top-level vals so each slot lambda is a single stable instance across recompositions.
 * RowScope receivers fit Button content slots.
 */
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }

private val optionsButtonLabel: @Composable RowScope.() -> Unit = { Text("Опции") }

private val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Затвори") }

/**
 * No RowScope receiver, so it fits plain composable slots such as a title.
 */
private val optionsTitle: @Composable () -> Unit = { Text("Опции") }

private val repeatOrderButtonLabel: @Composable RowScope.() -> Unit = { Text("Повтори поръчката") }

private val reprintButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторен печат") }
