/*
 * Holds fixed pieces of the item picker's UI (icons, labels, a divider and empty-state
 * placeholders) as composable lambda values inside one object, to be passed into the slots of
 * Material 3 components. None takes parameters, and the only outside state they read is the
 * MaterialTheme color scheme. The receiver type decides where each can go: RowScope lambdas fit
 * content slots with a row receiver, such as a button's, and LazyItemScope lambdas go inside lazy
 * list item blocks.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas of ItemPickerScreen, kept as shared singletons.
internal object ItemPickerSlots {
  /**
   * Each value is built once and reused, so callers get the same lambda instance on every
   * recomposition.
   */
  val groupBackIcon: @Composable () -> Unit = { Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Назад"
      ) }

  /**
   * The icon has no content description because the text beside it already names the action, so a
   * screen reader announces it only once; the 8dp spacer separates the two.
   */
  val backToOrderLabel: @Composable RowScope.() -> Unit = { Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = null
      )
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(text = "Към поръчката") }

  val searchLabel: @Composable () -> Unit = { Text(text = "Търсене на стока") }

  /**
   * Carries its own content description since nothing in this lambda labels the icon.
   */
  val scanBarcodeIcon: @Composable () -> Unit = { Icon(
          imageVector = Icons.Default.QrCodeScanner,
          contentDescription = "Сканирай баркод"
      ) }

  val clearSearchIcon: @Composable () -> Unit = { Icon(
          imageVector = Icons.Default.Clear,
          contentDescription = "Изчисти търсенето"
      ) }

  val clearAmbiguousLabel: @Composable RowScope.() -> Unit = { Text(text = "Изчисти") }

  /**
   * Takes 10dp of height in all: 4dp padding, the 2dp line, then 4dp padding.
   */
  val groupsItemsDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(
          modifier = Modifier.padding(vertical = 4.dp),
          thickness = 2.dp,
          color = MaterialTheme.colorScheme.outlineVariant
      ) }

  /**
   * Colors are read from MaterialTheme each time this composes, so the shared instance still
   * follows the current theme.
   */
  val chooseGroupPlaceholder: @Composable LazyItemScope.() -> Unit = { Box(
          modifier = Modifier
              .fillMaxWidth()
              .padding(all = 48.dp),
          contentAlignment = Alignment.Center
      ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
              // Decorative, with a null description, because the text below says the same thing.
              Icon(
                  imageVector = Icons.Default.Folder,
                  contentDescription = null,
                  modifier = Modifier.size(size = 48.dp),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant
              )
              Spacer(modifier = Modifier.height(height = 8.dp))
              Text(
                  text = "Избери група",
                  color = MaterialTheme.colorScheme.onSurfaceVariant
              )
          }
      } }

  /**
   * Uses the same full width, 48dp padding and centering as chooseGroupPlaceholder, so either
   * empty state takes the same space.
   */
  val noItemsPlaceholder: @Composable LazyItemScope.() -> Unit = { Box(
          modifier = Modifier
              .fillMaxWidth()
              .padding(all = 48.dp),
          contentAlignment = Alignment.Center
      ) {
          Text(
              text = "Няма намерени стоки",
              color = MaterialTheme.colorScheme.onSurfaceVariant
          )
      } }

  val closeEditorLabel: @Composable RowScope.() -> Unit = { Text(text = "Затвори") }

  /**
   * Uses the same literal text as closeEditorLabel but is a separate value, so editing one does
   * not change the other.
   */
  val closeDescriptionIcon: @Composable () -> Unit = { Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Затвори"
      ) }

  val priceLabel: @Composable () -> Unit = { Text(text = "Цена") }

  val discountLabel: @Composable () -> Unit = { Text(text = "%") }

  /**
   * Shown only as hint text and sets no value.
   */
  val discountPlaceholder: @Composable () -> Unit = { Text(text = "0") }
}
