/*
 * Holds reusable Compose row content lambdas that render fixed Bulgarian button labels.
 */
package com.lanlavo.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityLabels {

  @JvmField
  val checkAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Провери отново")
  }

  @JvmField
  val settingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "⚙ Настройки")
  }

  @JvmField
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Опитай отново")
  }

  // Same label as settingsLabel, used next to the retry button
  @JvmField
  val retrySettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "⚙ Настройки")
  }
}
