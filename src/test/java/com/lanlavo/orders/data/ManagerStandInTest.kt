package com.lanlavo.orders.data

import android.os.Looper
import android.provider.Settings
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.update.LicenseCheckOutcome
import com.lanlavo.orders.util.SettingsDiagnostics
import com.lanlavo.stubs.PrinterStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagerStandInTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun licenceIsRefusedAndPostedDocumentsAreNumberedPerType() {
        val manager = TestManager.start(context)
        try {
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
            var outcome: LicenseCheckOutcome? = null
            OrdersViewModel().checkLicense(context) { outcome = it }
            val deadline = System.currentTimeMillis() + 10_000
            while (outcome == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(
                LicenseCheckOutcome.LicenseBlocked("Устройството няма валиден лиценз за този Мениджър."),
                outcome
            )

            val api = RetrofitClient.getApiService()
            fun row(type: Int) = CreateOperationDTO(
                operationType = type, date = "2025-03-01T00:00:00", objectId = 1, partnerId = 6, operatorId = 1,
                userId = 1, note = null, goodId = 5, qtty = 2.0, priceIn = 0.0, priceOut = 0.95
            )
            runBlocking {
                // Sales 1-2 and orders 1-3 are in the seed.
                assertEquals("""{"id":13,"document_number":3}""", api.createOperation(listOf(row(2))).body()!!.string())
                assertEquals("""{"id":14,"document_number":4}""", api.createOperation(listOf(row(19))).body()!!.string())
                val sales = api.getOperations(2, partnerId = 6).body().orEmpty()
                assertEquals(listOf(3 to "Кафе Централ ЕООД"), sales.map { it.documentNumber to it.partnerName })
            }
        } finally {
            manager.stop()
        }
    }

    @Test
    fun bytesSentToThePrinterLandInItsFile() {
        val file = File.createTempFile("printer", ".bin")
        val printer = PrinterStandIn.start(0, file)
        try {
            val bytes = byteArrayOf(0x1B, 0x40, 0x41, 0x42, 0x0A)
            assertNull(SettingsDiagnostics.sendThermalEscPos(context, "LAN", "127.0.0.1:${printer.port}", bytes))
            val deadline = System.currentTimeMillis() + 5_000
            while (printer.bytesReceived() < bytes.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertArrayEquals(bytes, file.readBytes())
        } finally {
            printer.stop()
            file.delete()
        }
    }
}
