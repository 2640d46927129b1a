/*
 * Robolectric and Compose tests of barcode input in the item picker, with a manager from
 * TestManager. They cover codes typed by a built-in scanner, codes that BluetoothSppBarcodeReader
 * reads from a Robolectric socket, and stopping that reader. scannerSettings picks the mode before
 * openPicker, which returns the list of Added rows that the picker reports.
 */
package com.lanlavo.orders.picker

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.lanlavo.orders.device.BluetoothSppBarcodeReader
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.util.ScannerPreferences
import com.lanlavo.stubs.ManagerStandIn
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Scanned codes in the item picker, behind the gate. */
@RunWith(RobolectricTestRunner::class)
class BarcodeInputTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var manager: ManagerStandIn

    @Before
    fun start() {
        manager = TestManager.start(app)
    }

    @After
    fun stop() = manager.stop()

    /** Bluetooth switched on, with the connect permission granted. */
    private fun bluetoothOn(): BluetoothAdapter {
        // The connect permission is granted and the shadow adapter is switched on, so the reader
        // can open its socket.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        return adapter
    }

    /** Writes [text] into the SPP socket of [address] (Robolectric hands the reader the same one). */
    private fun feedReader(adapter: BluetoothAdapter, address: String, text: String) {
        // Writing to the shadow socket's input feeder makes the text readable from the socket's
        // input stream, as if the device had sent it.
        val socket = adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.write(text.toByteArray())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun builtInScannerExactWeightAndUnknownCodes() {
        scannerSettings(app, ScannerPreferences.MODE_BUILTIN, qtyOne = true)
        val added = compose.openPicker(pickerViewModel())
        val search = compose.onNode(hasText("Търсене на стока"))
        // The code is typed into the search field and ended with Enter, as a built-in scanner
        // does; waitForIdle lets the lookup start before the next check.
        fun scan(code: String) {
            search.performTextInput(code)
            search.performKeyInput { pressKey(Key.Enter) }
            compose.waitForIdle()
        }

        // An exact barcode adds 1 piece; the weight mask 2900100wwwwwc adds 1.234 kg of Луканка.
        scan("3800001000017")
        compose.waitFor { added.size == 1 }
        scan("2900100012347")
        compose.waitFor { added.size == 2 }
        // Item 1 comes in with 1 piece at 0.9. Item 7 comes in at 32.0 with 1.234, read from the
        // weight digits 01234 as 1234 grams.
        assertEquals(listOf(Added(1, 1.0, 0.9, 0.0), Added(7, 1.234, 32.0, 0.0)), added)

        // Neither the goods nor the manager know it: the banner and the error beep.
        scan("4000000000006")
        // Waits for the banner, which shows the code on its own line after the message.
        compose.waitForText("Няма стока за баркод:\n4000000000006")
        // Robolectric's ShadowToneGenerator records the tones played, so a non-empty list means
        // the error beep sounded.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        // The unknown code added nothing.
        assertEquals(2, added.size)
    }

    @Test
    fun bluetoothReaderCodeReachesOrder() {
        val address = "00:11:22:33:AA:BB"
        val adapter = bluetoothOn()
        // Bluetooth mode with the reader's address; the same address is fed below.
        scannerSettings(app, ScannerPreferences.MODE_BLUETOOTH, qtyOne = true, btAddress = address)
        val added = compose.openPicker(pickerViewModel())

        // The reader's socket gets a code ended by LF.
        feedReader(adapter, address, "3800001000024\n")
        // The code, ended by LF, adds item 2 as one piece at 1.4.
        compose.waitFor { added.isNotEmpty() }
        assertEquals(listOf(Added(2, 1.0, 1.4, 0.0)), added)
    }

    @Test
    fun stoppingTheBluetoothReaderIsNoError() {
        val address = "00:11:22:33:AA:BC"
        val adapter = bluetoothOn()
        val codes = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val reader = BluetoothSppBarcodeReader(app)
        // Started directly, without the picker; the callbacks only collect codes and errors.
        reader.start(address, onBarcode = { codes += it }, onError = { errors += it })
        feedReader(adapter, address, "3800001000024\n")
        compose.waitFor { codes.isNotEmpty() }

        // The reader is polling; stopping it ends its thread without an error for the user.
        reader.stop()
        // Joins every thread named bt-spp-barcode, waiting up to 5 seconds for each, so the reader
        // thread has ended before the checks.
        Thread.getAllStackTraces().keys.filter { it.name == "bt-spp-barcode" }.forEach { it.join(5_000) }
        // Runs whatever was posted to the main looper, so any error callback posted there is in
        // errors before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("3800001000024"), codes)
        assertEquals(emptyList<String>(), errors)
    }
}
