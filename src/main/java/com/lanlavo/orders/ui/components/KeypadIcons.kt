package com.lanlavo.orders.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button content lambdas used by the quantity expression keypad. */
internal object KeypadIcons {
    /** Backspace icon for the keypad's delete button. */
    val backspaceButtonIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Изтрий",
            modifier = Modifier.size(18.dp)
        )
    }

    /** Check icon for the keypad's confirm button. */
    val doneButtonIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "Готово",
            modifier = Modifier.size(22.dp)
        )
    }
}
