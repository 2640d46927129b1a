package com.lanlavo.orders.testing

import android.content.Context
import android.os.Looper
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.stubs.ManagerStandIn
import org.robolectric.Shadows.shadowOf

/**
 * Starts the manager stand-in (stubs/) on a free port and points the app at it: app_settings
 * manager_ip = 127.0.0.1, manager_port = its port, then RetrofitClient.init. Stop it when done.
 */
object TestManager {
    fun start(context: Context): ManagerStandIn {
        val manager = ManagerStandIn.start(0)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", manager.port.toString())
            .commit()
        RetrofitClient.init(context)
        return manager
    }
}

/**
 * FileProvider keeps its paths, resolved against the first cache dir, in a static map; under
 * Robolectric every test has its own cache dir, so tests that share files clear it first.
 */
fun resetFileProviderPaths() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    synchronized(cache.get(null)!!) { (cache.get(null) as MutableMap<*, *>).clear() }
}

/** Runs the main looper until [get] gives a value (the view model answers on the main thread). */
internal fun <T : Any> awaitMain(timeoutMs: Long = 30_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
