package com.lanlavo.orders.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.orders.data.model.CreateOperationDTO
import java.util.UUID

/**
 * Опашка от неизпратени поръчки. Пази се като JSON в "app_settings" под "offline_orders_json",
 * така че оцелява рестарт; всяка операция чете и записва наново под един lock.
 */
class OfflineOrderRepository internal constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    /** Една неизпратена поръчка: редовете на един документ и последната грешка при изпращане. */
    data class PendingOrder(
        val id: String,
        val rows: List<CreateOperationDTO>,
        val createdAtMs: Long,
        val lastMessage: String? = null
    )

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<PendingOrder>>() {}.type

    /** Слага поръчката в края на опашката. */
    fun enqueue(rows: List<CreateOperationDTO>): PendingOrder = synchronized(LOCK) {
        val order = PendingOrder(
            id = UUID.randomUUID().toString(),
            rows = rows,
            createdAtMs = System.currentTimeMillis()
        )
        write(read() + order)
        order
    }

    /** Всички чакащи поръчки, най-старата първа. */
    fun pendingForSync(): List<PendingOrder> = synchronized(LOCK) { read() }

    /** Изпратената поръчка напуска опашката; documentNumber е номерът от сървъра. */
    fun markSent(id: String, documentNumber: Int) {
        synchronized(LOCK) {
            write(read().filterNot { it.id == id })
        }
    }

    /** Поръчката остава за следващ опит с последното съобщение. */
    fun markRetry(id: String, message: String) {
        synchronized(LOCK) {
            write(read().map { if (it.id == id) it.copy(lastMessage = message) else it })
        }
    }

    private fun read(): List<PendingOrder> {
        val json = prefs.getString(KEY_ORDERS, null)
        if (json.isNullOrBlank()) return emptyList()
        // Unreadable JSON counts as an empty queue rather than failing every sync.
        return runCatching { gson.fromJson<List<PendingOrder>>(json, listType) }.getOrNull()
            .orEmpty()
    }

    private fun write(orders: List<PendingOrder>) {
        // commit, not apply: an order must not be lost if the process dies right after.
        prefs.edit().putString(KEY_ORDERS, gson.toJson(orders, listType)).commit()
    }

    companion object {
        private const val PREFS_NAME = "app_settings"
        private const val KEY_ORDERS = "offline_orders_json"
        private val LOCK = Any()

        @Volatile
        private var instance: OfflineOrderRepository? = null

        /** Един общ екземпляр за целия процес (нов само ако приложението е друго). */
        fun get(context: Context): OfflineOrderRepository {
            val app = context.applicationContext
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(LOCK) {
                instance?.takeIf { it.appContext === app }
                    ?: OfflineOrderRepository(app).also { instance = it }
            }
        }
    }
}
