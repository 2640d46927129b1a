package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Tracks the focused text field's screen bounds and optional regions that
 * must not count as “outside” for a tap.
 */
class OutsideTapDismissTracker {
    /**
     * Held in Compose state so readers recompose when the focused bounds change; excludeRegions
     * below is a plain map and triggers nothing.
     */
    val focusedFieldScreenBounds: MutableState<Rect?> = mutableStateOf<Rect?>(null)

    private val excludeRegions = LinkedHashMap<Any, Rect>()

    fun updateFocused(coordinates: LayoutCoordinates?) {
        if (coordinates == null || !coordinates.isAttached) {
            focusedFieldScreenBounds.value = null
            return
        }
        focusedFieldScreenBounds.value = toScreenRect(coordinates)
    }

    fun clearFocused() {
        focusedFieldScreenBounds.value = null
    }

    fun setExcludeRegion(key: Any, coordinates: LayoutCoordinates?) {
        // A null or detached layout removes the key's region; an attached one replaces any earlier
        // rect stored under the same key.
        if (coordinates == null || !coordinates.isAttached) {
            excludeRegions.remove(key)
            return
        }
        excludeRegions[key] = toScreenRect(coordinates)
    }

    fun hasExcludeRegions(): Boolean = excludeRegions.isNotEmpty()

    /** True if the tap point is inside the focused field (with padding) or any [setExcludeRegion] region. */
    fun isInsideProtected(rawX: Float, rawY: Float, pad: Float = 12f): Boolean {
        focusedFieldScreenBounds.value?.let { b ->
            if (containsPadded(b, rawX, rawY, pad)) return true
        }
        for (r in excludeRegions.values) {
            if (containsPadded(r, rawX, rawY, pad)) return true
        }
        return false
    }
}
