/*
 * Runs one sync pass against the manager from TestManager.start. An order queued offline is sent
 * by OfflineOrderSync.syncOnce and leaves the queue. It is then read back from the manager through
 * RetrofitClient's API under its new document number, with the discount and the rule the manager
 * applied. The manager is stopped in finally, so a failed assertion does not leave it running.
 */
package com.lanlavo.orders.data

import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.sync.OfflineOrderSync
import com.lanlavo.orders.testing.TestManager
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineOrderSyncTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queuedOrderIsSentWithItsRulesAndComesBackWithItsNumber() = runBlocking {
        val manager = TestManager.start(context)
        try {
            // Partner 3 is a wholesaler (group "02"): the stand-in's rule takes 5% off.
            OfflineOrderRepository.get(context).enqueue(listOf(
                CreateOperationDTO(
                    operationType = OperationType.ORDER, date = "${LocalDate.now()}T00:00:00", objectId = 1, partnerId = 3,
                    operatorId = 2, userId = 2, note = "Офлайн", goodId = 2, qtty = 3.0, priceIn = 0.0, priceOut = 1.25
                )
            ))

            // A single pass must send the one queued order and report it in result.sent.
            val result = OfflineOrderSync.syncOnce(context)

            assertEquals(1, result.sent)
            assertTrue(OfflineOrderRepository.get(context).pendingForSync().isEmpty())
            // The seed holds orders 1-3, so this one is number 4.
            val rows = RetrofitClient.getApiService().getOperations(OperationType.ORDER, documentNumber = 4).body().orEmpty()
            assertEquals(listOf(2), rows.map { it.itemId })
            // The discount comes back as 5.0, the rule's percentage, not an amount: 5% of 3 × 1.25
            // would be 0.1875.
            assertEquals(5.0, rows.single().discount!!, 0.0)
            // Rules are looked up by the same type and number 4, so they must be stored against
            // the synced document.
            val rules = RetrofitClient.getApiService().getAppliedRulesForDocument(OperationType.ORDER, 4).body().orEmpty()
            assertEquals(listOf("Търговци на едро −5%"), rules.map { it.name })
        } finally {
            manager.stop()
        }
    }
}
