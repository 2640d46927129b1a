/*
 * Grades how far a good's sold quantity differs from its ordered quantity and draws the grade as a
 * small status icon. QtyMatchMarkers.tickForGood derives a QtyMatchTick from per-good quantity
 * maps, while qtyMatchTickForOrderSaleLevel converts an already computed OrderSaleMatchLevel.
 * QtyMatchStatusIcon then renders the tick at a fixed 22dp size. It takes the tint from
 * qtyIndicatorColors, which picks one of two palettes based on the theme background.
 */
package com.lanlavo.orders.util

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Сравнение итогового количества из строк заказа с чеком (по `good_id`).
 * Пороги относительной разницы к количеству в заказе.
 *
 * **Особый случай:** если в чеке количество **0.0**, а в заказе > 0 — показываем
 * «сильное расхождение» ([QtyMatchTick.Severe]). Симметрично: если в чеке > 0 и в заказе 0 — тоже [QtyMatchTick.Severe].
 */
object QtyMatchMarkers {
    fun tickForGood(
        goodId: Int,
        saleByGood: Map<Int, Double>,
        orderByGood: Map<Int, Double>,
    ): QtyMatchTick {
        // Goods with a non-positive id get no marker.
        if (goodId <= 0) return QtyMatchTick.None
        // Нет данных для сравнения — без маркера
        if (orderByGood.isEmpty() && saleByGood.isEmpty()) return QtyMatchTick.None
        // Without any sale data nothing is compared, even if the order has quantities.
        if (saleByGood.isEmpty()) return QtyMatchTick.None

        // A good missing from either map counts as quantity 0.
        val sale = saleByGood[goodId] ?: 0.0
        val order = orderByGood[goodId] ?: 0.0

        // Обе стороны ≤ ε — без маркера; одна сторона ≤ ε, другая > ε → сильное расхождение.
        if (sale <= 1e-9 && order <= 1e-9) return QtyMatchTick.None
        if (sale <= 1e-9 || order <= 1e-9) return QtyMatchTick.Severe

        val diff = kotlin.math.abs(sale - order)
        if (diff < 1e-06) return QtyMatchTick.Match
        // The difference is taken relative to the ordered amount, which is above 1e-9 at this
        // point, so the division is defined. With an order of 100, a sale of 104 gives 0.04
        // (Warning), 108 gives 0.08 (Moderate) and 115 gives 0.15 (Severe).
        val rel = diff / order
        return when {
            rel <= 0.05 -> QtyMatchTick.Warning
            rel <= 0.10 -> QtyMatchTick.Moderate
            else -> QtyMatchTick.Severe
        }
    }
}

/**
 * This mapping never produces Warning: Exact becomes Match and MinorMismatch goes straight to
 * Moderate.
 */
fun qtyMatchTickForOrderSaleLevel(level: OrderSaleMatchLevel): QtyMatchTick =
    when (level) {
        OrderSaleMatchLevel.Exact -> QtyMatchTick.Match
        OrderSaleMatchLevel.MinorMismatch -> QtyMatchTick.Moderate
        OrderSaleMatchLevel.SevereMismatch -> QtyMatchTick.Severe
        OrderSaleMatchLevel.NoSale -> QtyMatchTick.None
    }

@Composable
private fun qtyIndicatorColors(): QtyIndicatorColors {
    // A background with luminance below 0.5 is treated as a dark theme and gets the first palette.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) {
        QtyIndicatorColors(
            match = Color(0xFF69F0AE),
            warning = Color(0xFFFFD54F),
            moderate = Color(0xFFFFB300),
            severe = Color(0xFFEF9A9A),
        )
    } else {
        QtyIndicatorColors(
            match = Color(0xFF1B5E20),
            warning = Color(0xFFFB8C00),
            moderate = Color(0xFFF57C00),
            severe = Color(0xFFB71C1C),
        )
    }
}

@Composable
private fun SolidStopSquareIcon(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.size(22.dp),
    ) {
        // The square fills 78% of the shorter side and is centred. On a canvas 22 units square,
        // that gives a side of about 17.16 and an offset of about 2.42 on each axis.
        val side = min(size.width, size.height) * 0.78f
        val ox = (size.width - side) / 2f
        val oy = (size.height - side) / 2f
        drawRect(
            color = tint,
            topLeft = Offset(ox, oy),
            size = Size(side, side),
        )
    }
}

@Composable
fun QtyMatchStatusIcon(
    tick: QtyMatchTick,
    modifier: Modifier = Modifier,
) {
    val q = qtyIndicatorColors()
    val iconMod = modifier.size(22.dp)
    when (tick) {
        // None still takes up a 22dp Spacer, so rows with and without a marker stay aligned.
        QtyMatchTick.None ->
            Spacer(
                iconMod,
            )
        QtyMatchTick.Match -> Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "Съвпада",
            modifier = iconMod,
            tint = q.match,
        )
        QtyMatchTick.Warning -> Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "До 5% отклонение",
            modifier = iconMod,
            tint = q.warning,
        )
        QtyMatchTick.Moderate -> Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "5–10% отклонение",
            modifier = iconMod,
            tint = q.moderate,
        )
        // Severe draws a solid square instead of a vector icon, so unlike the other ticks it has
        // no content description.
        QtyMatchTick.Severe -> SolidStopSquareIcon(tint = q.severe, modifier = iconMod)
    }
}
