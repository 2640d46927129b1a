/*
 * Launches MainActivity with no saved manager address and expects the settings screen, recognised
 * by its licence-check text. It picks the dark theme chip and checks that AppThemeMode reads DARK
 * back from the user preferences. After the activity is recreated the chip must still be selected,
 * so the choice has to come from the stored preference and not from in-memory state.
 */
package com.lanlavo.orders.settings

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.lanlavo.orders.MainActivity
import com.lanlavo.orders.util.AppThemeMode
import com.lanlavo.orders.util.AppUserPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new user's first start: no manager address yet, so the app opens on the settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsFirstStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsTheSettingsAndTheDarkThemeIsAppliedAndKept() {
        // Runs the androidx.startup initializers before the launch, so the parts the app starts
        // through them are in place as on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Проверка на лиценза").assertExists()
            // The chips sit in a row that scrolls sideways: the screen is scrolled to the row first.
            compose.onNode(hasAnyChild(hasText("Тъмна"))).performScrollTo()
            compose.onNodeWithText("Тъмна").performClick()
            assertEquals(AppThemeMode.DARK, AppThemeMode.fromPrefs(AppUserPreferences.prefs(RuntimeEnvironment.getApplication())))

            // recreate() destroys and rebuilds the activity, which drops all composition state.
            scenario.recreate()
            compose.onNodeWithText("Тъмна").assertIsSelected()
        }
    }
}
