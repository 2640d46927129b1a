/*
 * Checks the offline order queue. An order queued through the shared instance from get(context)
 * must be read back by a separately constructed OfflineOrderRepository, so the queue must outlive
 * the object that wrote it. markRetry keeps the order pending with its message, and markSent takes
 * it out.
 */
package com.lanlavo.orders.data

import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineOrderRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One order row shared by both tests. The second test changes only goodId, so its two queued
     * orders can be told apart.
     */
    private val row = CreateOperationDTO(
        operationType = OperationType.ORDER, date = "2025-03-01T00:00:00", objectId = 1, partnerId = 3, operatorId = 2,
        userId = 2, note = "Поръчка", goodId = 2, qtty = 3.0, priceIn = 0.0, priceOut = 1.25
    )

    @Test
    fun queuedOrderSurvivesANewInstanceAndRetryKeepsItsMessage() {
        // Writing through get(context) and reading through a new instance stands for an app
        // restart.
        val queued = OfflineOrderRepository.get(context).enqueue(listOf(row))
        OfflineOrderRepository.get(context).markRetry(queued.id, "HTTP 500")

        val afterRestart = OfflineOrderRepository(context).pendingForSync()
        // Only lastMessage may differ from the entry that enqueue returned, so a retry must keep
        // its id and its rows.
        assertEquals(listOf(queued.copy(lastMessage = "HTTP 500")), afterRestart)
        assertEquals(row, afterRestart.single().rows.single())
    }

    @Test
    fun sentOrderLeavesTheQueue() {
        val repo = OfflineOrderRepository.get(context)
        val first = repo.enqueue(listOf(row))
        val second = repo.enqueue(listOf(row.copy(goodId = 1)))

        // Only removal from pendingForSync is checked here; the second argument is not read back.
        repo.markSent(first.id, 4)

        assertEquals(listOf(second.id), OfflineOrderRepository(context).pendingForSync().map { it.id })
        repo.markSent(second.id, 5)
        assertTrue(repo.pendingForSync().isEmpty())
    }
}
