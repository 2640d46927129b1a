/*
 * Draws one (name, address) pair from the list as a clickable row with a name-and-address column
 * and a radio button. Tapping the row or the radio button runs a ScannerBtSelectAction built from
 * that pair, the shared preferences and the three mutable states. The radio button is shown as
 * selected when the shared address state equals this row's address.
 */
package com.lanlavo.orders.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** List row for one paired Bluetooth scanner (name and address) with a selection radio button. */
internal class SettingsPairItem(
    private val items: List<Pair<String, String>>,
    private val userPrefs: SharedPreferences,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Looks up the pair by the index the lazy list passes in, so the index must lie within
        // items.
        val (name, addr) = items[index]
        // Keyed on name, address and prefs, so recomposition reuses the action until one of them
        // changes; the mutable states are not keys.
        val click = remember(name, addr, userPrefs) {
            ScannerBtSelectAction(name, addr, userPrefs, scannerBtName, scannerBtAddress, showScannerBtDialog)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = click)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text column the leftover width, which keeps the radio button at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Medium)
                Text(
                    addr,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Reading the state's value here makes the row recompose when the selection changes;
            // an address state of "AA" marks every row whose addr is "AA".
            val selected = scannerBtAddress.value == addr
            // Built with the same keys and arguments as the row's action, so tapping the radio
            // button does the same as tapping the row.
            val onRadioClick = remember(name, addr, userPrefs) {
                ScannerBtSelectAction(name, addr, userPrefs, scannerBtName, scannerBtAddress, showScannerBtDialog)
            }
            RadioButton(selected = selected, onClick = onRadioClick)
        }

        HorizontalDivider()
    }
}
