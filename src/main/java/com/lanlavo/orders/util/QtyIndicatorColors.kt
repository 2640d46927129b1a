package com.lanlavo.orders.util

import androidx.compose.ui.graphics.Color

/**
 * Internal to the module, so QtyMatchMarkers can build it.
 */
internal data class QtyIndicatorColors(
    val match: Color,
    val warning: Color,
    val moderate: Color,
    val severe: Color,
)
