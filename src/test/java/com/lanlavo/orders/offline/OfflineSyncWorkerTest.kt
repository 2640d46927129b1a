/*
 * Robolectric tests of OfflineSyncWorker against a manager that TestManager starts before each
 * test and stops after it. Orders are put in the OfflineOrderRepository queue, runWorker drives a
 * single worker run synchronously, and each test then checks three things: the worker's Result,
 * what is left in the queue, and what the manager recorded through operations() or posted(). The
 * tests cover a full send, a refused row that stays queued with its message, and the limit of
 * twelve orders per run.
 */
package com.lanlavo.orders.offline

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.sync.OfflineSyncWorker
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.stubs.ManagerStandIn
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The worker sends the offline queue to the manager stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncWorkerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var manager: ManagerStandIn
    /**
     * A getter, so each use calls OfflineOrderRepository.get(ctx) again rather than keeping one
     * instance in a field.
     */
    private val repo get() = OfflineOrderRepository.get(ctx)

    @Before
    fun start() {
        manager = TestManager.start(ctx)
    }

    @After
    fun stop() = manager.stop()

    /** One order row for partner 1; good 999 is unknown to the stand-in. */
    private fun order(goodId: Int = 1) = listOf(
        CreateOperationDTO(
            operationType = OperationType.ORDER, date = "${LocalDate.now()}T00:00:00", objectId = 1, partnerId = 1,
            operatorId = 2, userId = 2, note = null, goodId = goodId, qtty = 2.0, priceIn = 0.0, priceOut = 0.9,
        )
    )

    /** Runs the worker as WorkManager would (startWork), without jitter. */
    private fun runWorker(): ListenableWorker.Result {
        val executor = Executors.newSingleThreadExecutor()
        // Parameters are built by hand: no input data, no tags, run attempt 0, and one
        // single-thread executor used both as the background executor and inside the task
        // executor. The factory creates nothing, and both the progress and foreground updaters
        // throw, so a worker that reported progress or asked to run in the foreground would fail
        // here.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        return try {
            // Blocks on the future for up to 60 seconds; a slower run fails the test with a
            // TimeoutException.
            OfflineSyncWorker(ctx, params).startWork().get(60, TimeUnit.SECONDS)
        } finally {
            // Runs whether the call succeeded or threw, so each call leaves no executor thread
            // running.
            executor.shutdown()
        }
    }

    /**
     * Document numbers of every ORDER operation the manager holds, read from the JSON fields
     * operation_type and document_number.
     */
    private fun orderNumbers(): Set<Int> = manager.operations()
        .filter { it["operation_type"].asInt == OperationType.ORDER }.map { it["document_number"].asInt }.toSet()

    @Test
    fun queuedOrdersAreSentAndLeaveTheQueue() {
        // Taken before the run, so the assertion below sees only the numbers this run created;
        // with earlier orders numbered up to 5, the new set must be {6, 7}.
        val before = orderNumbers()
        repeat(2) { repo.enqueue(order()) }

        // Success is expected only because the manager accepted both queued orders.
        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertEquals(emptyList<OfflineOrderRepository.PendingOrder>(), repo.pendingForSync())
        // The stand-in numbered them as the next two orders.
        assertEquals(setOf(before.max() + 1, before.max() + 2), orderNumbers() - before)
    }

    @Test
    fun refusedOrderStaysWithItsMessageAndTheWorkerRetries() {
        repo.enqueue(order())
        val refused = repo.enqueue(order(goodId = 999))

        // One refused row makes the whole run return retry, even though the other order went
        // through.
        assertEquals(ListenableWorker.Result.retry(), runWorker())

        // The refused entry is kept, unchanged except for lastMessage, which now holds the HTTP
        // status; the accepted entry has left the queue.
        assertEquals(listOf(refused.copy(lastMessage = "HTTP 400")), repo.pendingForSync())
        // Only the accepted order appears in posted().
        assertEquals(1, manager.posted().size)
    }

    @Test
    fun oneRunSendsAtMostTwelveOrders() {
        // Kept in enqueue order, so the last element is the thirteenth order, the one expected to
        // remain.
        val queued = (1..13).map { repo.enqueue(order()) }

        // The thirteenth waits, so the worker asks to run again.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(listOf(queued.last()), repo.pendingForSync())

        // The second run sends the remaining order and, with the queue now empty, succeeds.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // 12 posts from the first run plus 1 from the second.
        assertEquals(13, manager.posted().size)
    }
}
