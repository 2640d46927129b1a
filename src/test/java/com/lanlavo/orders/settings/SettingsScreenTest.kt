/*
 * Drives SettingsScreen through Compose UI tests on Robolectric: saving the manager address, the
 * connection test and the manager QR scan against local servers, Bluetooth choices from shadowed
 * paired devices, LAN test prints to a local socket, and the diagnostics export. Helpers find text
 * fields by their label, scroll before clicking, and wait for text that background work posts
 * later. The restarts counter wraps the screen in key(), so bumping it rebuilds the composition
 * from nothing and leaves only what was written to preferences.
 */
package com.lanlavo.orders.settings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.zxing.client.android.Intents
import com.lanlavo.orders.scan.PortraitCaptureActivity
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.testing.resetFileProviderPaths
import com.lanlavo.orders.ui.screens.SettingsScreen
import com.lanlavo.orders.util.ScannerPreferences
import com.lanlavo.stubs.ManagerStandIn
import com.lanlavo.stubs.PrinterStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen composed on its own in a NavHost, as the set-up graph shows it. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val appPrefs get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** Bumping it drops the screen's state, as a restart does; only the saved settings remain. */
    private val restarts = mutableIntStateOf(0)

    /**
     * Under key(restarts.intValue) a change of the counter discards everything remembered below,
     * including the NavController, and builds it again.
     */
    private fun showSettings() {
        compose.setContent {
            key(restarts.intValue) {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "settings") {
                    composable("settings") { SettingsScreen(navController = nav, onThemeModeChange = {}) }
                }
            }
        }
    }

    /**
     * Matches an editable node whose text equals label; hasText also matches a text field's label,
     * so a field can be found before anything is typed into it.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Scrolls the node into view before clicking, so items lower on the settings screen can be
     * reached.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Chips sit in rows that scroll sideways: the screen is scrolled to the row, then the chip tapped. */
    private fun clickChip(text: String) {
        compose.onNode(hasAnyChild(hasText(text))).performScrollTo()
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Polls the semantics tree for up to 20 seconds. Substring matching lets callers wait for a
     * message that embeds an address or other text.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Grants BLUETOOTH_CONNECT and makes the shadow adapter report exactly one bonded device with
     * the given name and MAC, so the screen's device pickers see it as paired.
     */
    private fun pairBluetooth(name: String, mac: String) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /**
     * Opens the add-printer dialog, picks LAN, and fills in the name and IP:port. It confirms with
     * the last Добави node because the dialog's confirm button and the screen's add button share
     * that text.
     */
    private fun addLanPrinter(name: String, address: String) {
        click("Добави")
        compose.onNodeWithText("LAN").performClick()
        field("Име").performTextReplacement(name)
        field("IP:Порт").performTextReplacement(address)
        compose.onAllNodesWithText("Добави").onLast().performClick()
    }

    @Test
    fun managerAddressIsSavedAndKeptAfterRestart() {
        showSettings()
        field("Manager IP адрес").performTextReplacement("127.0.0.1")
        field("Manager порт").performTextReplacement("18799")
        click("Запази")
        assertEquals("127.0.0.1", appPrefs.getString("manager_ip", null))
        assertEquals("18799", appPrefs.getString("manager_port", null))

        // runOnIdle applies the bump between frames. The assertions that follow see a screen
        // rebuilt from scratch, which can show the values only by reading them back from
        // preferences.
        compose.runOnIdle { restarts.intValue++ }
        field("Manager IP адрес").assertTextContains("127.0.0.1")
        field("Manager порт").assertTextContains("18799")
    }

    @Test
    fun connectionTestShowsTheManagersAnswerAndFillsTheDatabase() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val manager = TestManager.start(app)
        try {
            showSettings()
            click("Тест на връзката")
            waitForText("Устройството няма валиден лиценз за този Мениджър.")
            compose.onNodeWithText("Сървърът отговаря", substring = true).assertExists()
            compose.onNodeWithText("База данни").assertTextContains("Търговия_Демо")
        } finally {
            manager.stop()
        }
    }

    @Test
    fun managerQrCodeFillsAddressAndDatabaseAndOtherCodesAreRefused() {
        // Port 0 lets the system pick a free port; manager.port reports the port actually bound,
        // and the scanned URL is built from it.
        val manager = ManagerStandIn.start(0)
        try {
            showSettings()
            val shadow = shadowOf(compose.activity)
            click("Сканирай QR от Мениджъра")
            // No real scan runs: the shadow hands back the intent the button started, and
            // receiveResult delivers a made-up scanner reply to the screen's result callback.
            val scan = shadow.nextStartedActivityForResult
            assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component?.className)
            shadow.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "http://127.0.0.1:${manager.port}"))
            field("Manager IP адрес").assertTextContains("127.0.0.1")
            field("Manager порт").assertTextContains(manager.port.toString())
            // Filling the address from the QR code is also expected to query the manager. The
            // database name therefore appears only after a network round trip, hence the wait.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Търговия_Демо")).fetchSemanticsNodes().isNotEmpty() }

            click("Сканирай QR от Мениджъра")
            val again = shadow.nextStartedActivityForResult
            // A text that ManagerQrParser refuses must show the refusal message and leave the
            // previously filled port untouched.
            shadow.receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "4006381333931"))
            compose.onNodeWithText("Това не е QR код на Мениджъра.").assertExists()
            field("Manager порт").assertTextContains(manager.port.toString())
        } finally {
            manager.stop()
        }
    }

    @Test
    fun bluetoothScannerChosenFromPairedDevicesIsSaved() {
        pairBluetooth("Скенер-1", "AA:BB:CC:DD:EE:01")
        showSettings()
        clickChip("Bluetooth")
        click("Избери Bluetooth устройство")
        compose.onNodeWithText("Скенер-1").performClick()
        assertEquals(ScannerPreferences.MODE_BLUETOOTH, ScannerPreferences.getMode(app))
        assertEquals("AA:BB:CC:DD:EE:01", ScannerPreferences.prefs(app).getString(ScannerPreferences.KEY_BT_ADDRESS, null))
        compose.onNodeWithText("Скенер: Скенер-1 (AA:BB:CC:DD:EE:01)").assertExists()
    }

    @Test
    fun lanPrinterTestPrintsAndAWrongPortGivesTheConnectionMessage() {
        // Bytes received by PrinterStandIn are written to this file. The test reads them as
        // ISO-8859-1, so every byte maps to one character whatever code page the printer uses.
        val out = File.createTempFile("printer", ".bin").apply { deleteOnExit() }
        val printer = PrinterStandIn.start(0, out)
        // Binds a loopback socket only to learn a free port and closes it at once, so a connection
        // to closedPort is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            showSettings()
            addLanPrinter("Каса", "127.0.0.1:${printer.port}")
            click("Тест печат")
            waitForText("Свързано към 127.0.0.1:${printer.port}")
            compose.waitUntil(5_000) { out.readText(Charsets.ISO_8859_1).contains("Printer test OK") }

            addLanPrinter("Склад", "127.0.0.1:$closedPort")
            click("Тест печат")
            waitForText("Няма връзка към 127.0.0.1:$closedPort")
        } finally {
            printer.stop()
        }
    }

    @Test
    fun bluetoothPrinterTestWithBluetoothOffSaysSo() {
        pairBluetooth("DPP-250", "00:11:22:33:44:55")
        // The device stays bonded but the adapter is switched off, so the test print has to stop
        // at the adapter check.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        showSettings()
        click("Добави")
        compose.onNodeWithText("DPP-250").performClick()
        compose.onAllNodesWithText("Добави").onLast().performClick()
        click("Тест печат")
        waitForText("Включете Bluetooth.")
    }

    @Test
    fun diagnosticZipHoldsReportAndSettingsWithoutTheDeviceToken() {
        // Stores a device token next to the manager address, so the export can be checked for
        // keeping one setting and leaving the token out.
        appPrefs.edit().putString("manager_ip", "127.0.0.1").putString("device_token", "secret-token-42").commit()
        resetFileProviderPaths()
        showSettings()
        click("Изпрати диагностика")
        val shadow = shadowOf(compose.activity)
        // The share is started on Dispatchers.Main, which runs when the main looper is idled.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadow.peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadow.nextStartedActivity.action)

        // single() requires exactly one zip in the export folder; a leftover file from another run
        // would fail the test here.
        val zip = File(app.cacheDir, "diagnostics/export").listFiles()!!.single()
        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }
            assertTrue(names.toString(), "diagnostic.txt" in names && "settings_export.json" in names)
            val settings = z.getInputStream(z.getEntry("settings_export.json")).readBytes().decodeToString()
            assertTrue(settings.contains("manager_ip"))
            // Both the key and its value are checked, so the token must be absent under any name.
            assertFalse(settings.contains("device_token") || settings.contains("secret-token-42"))
        }
    }
}
