/*
 * Uploads locally queued orders to the server in bounded batches. runSyncBatch reads pending
 * orders from OfflineOrderRepository, takes up to MAX_DOCS_PER_RUN of them and uploads them
 * concurrently, with at most UPLOAD_PARALLELISM in flight. Each upload moves past dates to today,
 * asks for one price-rule preview batch, applies its results and creates the operation. Each
 * outcome is written back as sent, with the server's number, or as retry, with a message. syncOnce
 * and syncAll run every batch under syncRunMutex, so batches started here never overlap.
 */
package com.lanlavo.orders.sync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.orders.data.model.priceRulePreviewRequestFor
import com.lanlavo.orders.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.orders.data.network.MicroinvestApiService
import com.lanlavo.orders.data.network.RetrofitClient
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

object OfflineOrderSync {

    /** Не пуска две паралелни пакетни изпращания. */
    private val syncRunMutex = Mutex()

    /**
     * Sent carries a server document number that is always above 0; Retry carries the text stored
     * by markRetry.
     */
    private sealed class DocUploadResult {
        data class Sent(val documentNumber: Int) : DocUploadResult()
        data class Retry(val message: String) : DocUploadResult()
    }

    /** Едно синхронизиращо извикване (чака ако друго вече върви). */
    suspend fun syncOnce(context: Context): OfflineSyncResult = syncRunMutex.withLock {
        runSyncBatch(context.applicationContext)
    }

    /**
     * Повтаря пакетите до изчерпване или [maxRounds].
     * Сумира attempted/sent/failed; последен remaining от последния пакет.
     */
    suspend fun syncAll(context: Context, maxRounds: Int = 20): OfflineSyncResult {
        val app = context.applicationContext
        var attempted = 0
        var sent = 0
        var failed = 0
        var lastRemaining = 0
        var round = 0
        // Failed documents count toward remaining, so a document that keeps failing keeps the loop
        // going until maxRounds and is added to attempted and failed once per round. With 30
        // pending that all succeed, remaining goes 18, 6, 0 and the loop stops after three rounds.
        while (round < maxRounds) {
            // The lock is taken per round, not for the whole loop, so a syncOnce call can run
            // between rounds.
            val pack = syncRunMutex.withLock { runSyncBatch(app) }
            lastRemaining = pack.remaining
            attempted += pack.attempted
            sent += pack.sent
            failed += pack.failed
            if (pack.attempted == 0 || pack.remaining == 0) break
            round++
        }
        return OfflineSyncResult(
            attempted = attempted,
            failed = failed,
            sent = sent,
            remaining = lastRemaining
        )
    }

    /**
     * Прилага резултатите от preview batch към всеки ред: qtty/цена/отстъпка.
     * Имената на приложените правила отиват само на първия ред.
     */
    private fun applyRulesBeforeSend(
        originalRows: List<CreateOperationDTO>,
        previewResults: List<PriceRulePreviewResponseDTO>
    ): List<CreateOperationDTO> {
        // Rule names come from every row's result, ordered by priority, trimmed, with blanks
        // dropped and duplicates reduced to their first occurrence.
        val messages = previewResults.flatMap { it.appliedRules }
            .sortedBy { it.priority }
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        return originalRows.mapIndexed { index, row ->
            val pr = previewResults.getOrNull(index)
            // A final quantity of zero or below is ignored and the row's own qtty is kept.
            val qtty = pr?.finalQtty?.takeIf { it > 0.0 } ?: row.qtty
            row.copy(
                priceOut = pr?.finalPrice ?: row.priceOut,
                discount = pr?.finalDiscount ?: row.discount,
                qtty = qtty,
                appliedRuleNames = if (index == 0 && messages.isNotEmpty()) messages else null
            )
        }
    }

    private val opDateFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /** Минала или неразчетима дата се заменя с днешната. */
    private fun refreshPastOperationDate(date: String): String {
        val today = LocalDate.now()
        // Only the first ten characters are parsed as an ISO date, so the time part is dropped and
        // the result is always midnight. Today or a future day keeps its day, while a past or
        // unreadable date becomes today.
        val parsed = runCatching { LocalDate.parse(date.take(10)) }.getOrNull()
        val effective = parsed?.takeIf { !it.isBefore(today) } ?: today
        return effective.atStartOfDay().format(opDateFmt)
    }

    private fun rowsWithFreshDates(rows: List<CreateOperationDTO>): List<CreateOperationDTO> =
        rows.map { it.copy(date = refreshPastOperationDate(it.date)) }

    /**
     * Праща [p.rows] като една операция; преди това взема price rules с един preview batch.
     * При проблем връща [DocUploadResult.Retry].
     */
    private suspend fun uploadPendingDocument(
        p: OfflineOrderRepository.PendingOrder,
        api: MicroinvestApiService,
        gson: Gson
    ): DocUploadResult {
        // An order without rows is marked for retry instead of being sent.
        if (p.rows.isEmpty()) {
            return DocUploadResult.Retry("Празен payload")
        }
        return try {
            val datedRows = rowsWithFreshDates(p.rows)
            val rowsToSend: List<CreateOperationDTO> = try {
                val previews = datedRows.map { priceRulePreviewRequestFor(it) }
                // A row with a null partnerId becomes 0 in its request, so one unknown partner skips the
                // preview for every row.
                val allPartnersKnown = previews.all { it.partnerId > 0 }
                if (!allPartnersKnown) {
                    datedRows
                } else {
                    val batchResp = api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(previews))
                    val batchBody = batchResp.body()
                    // A successful preview with a non-blank stopMessage ends this document as
                    // Retry before createOperation is called. The return leaves
                    // uploadPendingDocument itself, not only the inner try.
                    if (batchResp.isSuccessful && !batchBody?.stopMessage.isNullOrBlank()) {
                        return DocUploadResult.Retry(batchBody!!.stopMessage!!)
                    }
                    // A failed preview or a null body gives no results, so every row keeps its own
                    // values.
                    val allResults =
                        if (batchResp.isSuccessful && batchBody != null) batchBody.results.orEmpty() else emptyList()
                    applyRulesBeforeSend(datedRows, allResults)
                }
            } catch (e: Exception) {
                // Без успешен preview редовете се пращат без приложени правила.
                datedRows
            }

            val response = api.createOperation(rowsToSend)
            if (response.isSuccessful) {
                val bodyString = response.body()?.string().orEmpty()
                val acct = runCatching {
                    val obj = gson.fromJson(bodyString, JsonObject::class.java)
                    // "acct" is preferred over "document_number". If both are missing, the value
                    // is not numeric or the JSON cannot be read, the result is 0, which becomes
                    // Retry.
                    when {
                        obj?.get("acct") != null -> obj.get("acct").asInt
                        else -> obj?.get("document_number")?.asInt ?: 0
                    }
                }.getOrDefault(0)
                if (acct > 0) {
                    DocUploadResult.Sent(acct)
                } else {
                    DocUploadResult.Retry("Липсва номер от сървъра")
                }
            } else {
                DocUploadResult.Retry("HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Any exception, including one from createOperation, marks the document for retry with
            // its message.
            DocUploadResult.Retry(e.message ?: "Sync exception")
        }
    }

    /**
     * Документите се качват паралелно, до [UPLOAD_PARALLELISM] едновременни изпращания.
     * Repository достъпът е сериализиран чрез [Mutex].
     */
    private const val MAX_DOCS_PER_RUN = 12
    private const val UPLOAD_PARALLELISM = 4

    /**
     * Runs one batch. Callers in this object hold syncRunMutex around it.
     */
    private suspend fun runSyncBatch(context: Context): OfflineSyncResult = coroutineScope {
        val repo = OfflineOrderRepository.get(context)
        val service = RetrofitClient.getHeavyApiService()
        val gson = Gson()
        val all = repo.pendingForSync()
        if (all.isEmpty()) {
            return@coroutineScope OfflineSyncResult()
        }
        // Orders beyond the first MAX_DOCS_PER_RUN, in the order pendingForSync returns them, wait
        // for a later batch.
        val pending = all.take(MAX_DOCS_PER_RUN)
        val remainingAfter = (all.size - pending.size).coerceAtLeast(0)
        // sent and failed are plain vars changed from concurrent async blocks, so this lock
        // applies the increments and repository writes one at a time.
        val outcomesMutex = Mutex()
        var sent = 0
        var failed = 0
        val permits = Semaphore(UPLOAD_PARALLELISM)
        val jobs = pending.map { p ->
            async {
                // The permit is released before the outcome is recorded, so a repository write
                // does not hold an upload slot.
                permits.withPermit {
                    uploadPendingDocument(p, service, gson)
                }.let { result ->
                    outcomesMutex.withLock {
                        when (result) {
                            is DocUploadResult.Sent -> {
                                repo.markSent(p.id, result.documentNumber)
                                sent++
                            }
                            is DocUploadResult.Retry -> {
                                repo.markRetry(p.id, result.message)
                                failed++
                            }
                        }
                    }
                }
            }
        }
        jobs.awaitAll()
        OfflineSyncResult(
            attempted = pending.size,
            failed = failed,
            sent = sent,
            remaining = remainingAfter + failed
        )
    }
}
