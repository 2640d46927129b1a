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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Stateless composable lambdas of ItemPickerScreen, kept as shared singletons.
internal object `ComposableSingletons$ItemPickerScreenKt` {
  /**
   * Each value is built once and reused, so callers get the same lambda instance on every
   * recomposition. The integer keys all differ; keep a new one distinct. The false flag means the
   * lambda is not tracked. The lambdas with a receiver (RowScope, LazyItemScope) are plain
   * composable lambdas, which the compiler keeps as singletons too: composableLambdaInstance would
   * wrap them in a lambda that reports two parameters and fails the three-parameter call.
   */
  val `lambda$135291113`: @Composable () -> Unit = composableLambdaInstance(
      135291113, false
  ) @Composable { Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Назад"
      ) } as @Composable () -> Unit

  /**
   * The icon has no description because the text beside it already names the action, so a screen
   * reader does not announce it twice.
   */
  val `lambda$-1046557289`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = null
      )
      // The 8.dp gap separates the arrow from its label.
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(text = "Към поръчката") }

  val `lambda$12994699`: @Composable () -> Unit = composableLambdaInstance(
      12994699, false
  ) @Composable { Text(text = "Търсене на стока") } as @Composable () -> Unit

  val `lambda$822350378`: @Composable () -> Unit = composableLambdaInstance(
      822350378, false
  ) @Composable { Icon(
          imageVector = Icons.Default.QrCodeScanner,
          contentDescription = "Сканирай баркод"
      ) } as @Composable () -> Unit

  val `lambda$1852113761`: @Composable () -> Unit = composableLambdaInstance(
      1852113761, false
  ) @Composable { Icon(
          imageVector = Icons.Default.Clear,
          contentDescription = "Изчисти търсенето"
      ) } as @Composable () -> Unit

  val `lambda$-265452750`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(text = "Изчисти") }

  /**
   * The divider is a list item of its own: 4.dp above, 4.dp below and 2.dp of line make a 10.dp
   * tall row.
   */
  val `lambda$2103722801`: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { HorizontalDivider(
          modifier = Modifier.padding(vertical = 4.dp),
          thickness = 2.dp,
          color = MaterialTheme.colorScheme.outlineVariant
      ) }

  /**
   * The placeholder is a list item, and its 48.dp padding applies on all four sides.
   */
  val `lambda$-463633041`: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { Box(
          modifier = Modifier
              .fillMaxWidth()
              .padding(all = 48.dp),
          contentAlignment = Alignment.Center
      ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
              // The description is null because the text below gives the same message.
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
   * The same 48.dp centred box is used as in the group placeholder, so both empty states sit in
   * the same place.
   */
  val `lambda$141073830`: @Composable LazyItemScope.() -> Unit = @Composable fun LazyItemScope.() { Box(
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

  val `lambda$2145765245`: @Composable RowScope.() -> Unit = @Composable fun RowScope.() { Text(text = "Затвори") }

  /**
   * This icon has no text beside it, so it carries its own description.
   */
  val `lambda$750244933`: @Composable () -> Unit = composableLambdaInstance(
      750244933, false
  ) @Composable { Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "Затвори"
      ) } as @Composable () -> Unit

  val `lambda$-191147723`: @Composable () -> Unit = composableLambdaInstance(
      -191147723, false
  ) @Composable { Text(text = "Цена") } as @Composable () -> Unit

  val `lambda$-1464201044`: @Composable () -> Unit = composableLambdaInstance(
      -1464201044, false
  ) @Composable { Text(text = "%") } as @Composable () -> Unit

  val `lambda$-1871903571`: @Composable () -> Unit = composableLambdaInstance(
      -1871903571, false
  ) @Composable { Text(text = "0") } as @Composable () -> Unit
}
