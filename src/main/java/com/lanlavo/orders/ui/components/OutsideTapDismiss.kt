package com.lanlavo.orders.ui.components

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.toSize

/** Тракерът на екрана; без него excludeFromOutsideTapDismiss не прави нищо. */
val LocalOutsideTapDismissTracker = staticCompositionLocalOf<OutsideTapDismissTracker?> { null }

/** Границите на елемента в координати на екрана (като MotionEvent.rawX/rawY). */
fun toScreenRect(coordinates: LayoutCoordinates): Rect =
    Rect(coordinates.positionOnScreen(), coordinates.size.toSize())

/** Дали точката е в [rect], разширен с [pad] от всяка страна. */
fun containsPadded(rect: Rect, rawX: Float, rawY: Float, pad: Float): Boolean =
    rawX >= rect.left - pad && rawX <= rect.right + pad &&
        rawY >= rect.top - pad && rawY <= rect.bottom + pad

/**
 * Докосване в този елемент не се брои за „извън полето“ (напр. клавиатурата за количество).
 * Областта се маха, когато елементът излезе от композицията.
 */
fun Modifier.excludeFromOutsideTapDismiss(): Modifier = composed {
    val tracker = LocalOutsideTapDismissTracker.current
    val key = remember { Any() }
    DisposableEffect(tracker, key) {
        onDispose { tracker?.setExcludeRegion(key, null) }
    }
    if (tracker == null) Modifier else Modifier.onGloballyPositioned { tracker.setExcludeRegion(key, it) }
}
