package com.lanlavo.orders.util

import androidx.compose.ui.graphics.Color

/**
 * This class is private, so it can only be used within this file.
 */
private data class QtyIndicatorColors(
    val match: Color,
    val warning: Color,
    val moderate: Color,
    val severe: Color,
)
