/*
 * Runs MainActivity and OrdersViewModel.checkLicense against TestManager, which is started per
 * test instance and stopped after each test. The first test expects the blocked card at start and
 * again after a recheck, and confirms that app start migrated the preferences and enqueued the
 * periodic sync. gateBranches points the manager port at a closed port and walks through the
 * offline rules using stored preferences. The last test downloads an update and hands it to the
 * installer only once installs are allowed.
 */
package com.lanlavo.orders.start

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.lanlavo.orders.MainActivity
import com.lanlavo.orders.downloadApkUpdate
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.resetFileProviderPaths
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.update.LicenseCheckOutcome
import com.lanlavo.orders.util.AppUserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The start, the licence gate and the app update. */
@RunWith(RobolectricTestRunner::class)
class StartAndLicenceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * Started in the field initializer, so every test instance (JUnit makes one per test) has a
     * running server before setUp runs; tearDown stops it.
     */
    private val manager = TestManager.start(app)

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Runs the androidx.startup initializers, including WorkManager's, before the activity
        // starts and schedules its work.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        resetFileProviderPaths()
    }

    @After
    fun tearDown() = manager.stop()

    @Test
    fun startWithTheStandInShowsTheBlockedCardAndChecksAgain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // hasText here is the private helper below, which returns a Boolean instead of
            // asserting, so it can serve as a waitUntil condition.
            compose.waitUntil(10_000) { hasText("Достъпът е блокиран") }
            compose.onNodeWithText("Устройството няма валиден лиценз за този Мениджър.").assertExists()
            // The application and the activity started their parts.
            assertTrue(AppUserPreferences.prefs(app).getBoolean("migrated_from_app_settings_v1", false))
            // Exactly one work entry under that unique name shows the periodic sync was enqueued
            // once.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_sync_periodic").get().size)

            compose.onNodeWithText("Проверка отново").performClick()
            compose.waitUntil(10_000) { hasText("Достъпът е блокиран") }
        }
    }

    @Test
    fun gateBranches() {
        // Takes a free port and releases it. The manager address then points where nothing
        // listens, so every check below fails to connect and its outcome depends only on the
        // stored preferences.
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("manager_port", closedPort.toString()).commit()

        // Unreachable, no licence confirmed before: blocked with the connection error.
        assertTrue(check() is LicenseCheckOutcome.LicenseBlocked)

        // Unreachable, confirmed an hour ago: goes on offline.
        prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis() - 3_600_000).commit()
        val offline = check()
        assertTrue(offline is LicenseCheckOutcome.Ok && offline.message.startsWith("Няма връзка с мениджъра"))

        // The same, but the manager asked for another version: the update card.
        prefs.edit().putInt("manager_required_app_version_code", 56).putString("manager_required_app_version_name", "1.31").commit()
        val update = check()
        assertTrue(update is LicenseCheckOutcome.AppUpdateRequired && update.requiredVersionCode == 56)

        // Confirmed too long ago: blocked again.
        prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis() - 30L * 86_400_000).commit()
        // Thirty days back: the test expects this to be beyond the allowed offline period, while
        // one hour was within it.
        assertTrue(check() is LicenseCheckOutcome.LicenseBlocked)
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstallerWhenAllowed() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val busy = mutableStateOf(false)
                val error = mutableStateOf<String?>(null)
                shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
                // downloadApkUpdate suspends, so runBlocking waits for the whole download on the
                // main thread inside onActivity.
                runBlocking { downloadApkUpdate(activity, busy, error) }
                // With installs not allowed, the file is still downloaded and error holds a
                // request to allow installing.
                assertTrue(error.value!!.startsWith("Разрешете инсталиране"))
                assertTrue(java.io.File(activity.cacheDir, "updates/FastOrder-update.apk").length() > 0)

                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                runBlocking { downloadApkUpdate(activity, busy, error) }
                // On the second call, with installs now allowed, error is cleared and an
                // ACTION_VIEW intent with the APK MIME type is started.
                assertNull(error.value)
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("application/vnd.android.package-archive", started.type)
            }
        }
    }

    private fun hasText(text: String) =
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * checkLicense replies through a callback. This loop idles the main looper every 20 ms so
     * posted results are delivered, and gives up after 10 seconds, at which point outcome!!
     * throws.
     */
    private fun check(): LicenseCheckOutcome {
        var outcome: LicenseCheckOutcome? = null
        OrdersViewModel().checkLicense(app) { outcome = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return outcome!!
    }
}
