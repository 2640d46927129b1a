/*
 * Tests OrdersViewModel's offline master-data cache. A successful load of new-order data stores
 * items, partners and stock; a later load with the manager stopped is served from the cache with
 * an offline notice; with neither a manager nor a cache, the load error shows. The view model
 * posts its results to the main looper, so awaitState idles that looper in a loop.
 * checkAndInvalidateCache must drop the cache when the generation, object or manager address
 * changes, while the unsent-order queue in the same preferences stays.
 */
package com.lanlavo.orders.offline

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.testing.TestManager
import com.lanlavo.orders.ui.viewmodel.ItemListType
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.checkAndInvalidateCache
import com.lanlavo.orders.ui.viewmodel.loadNewOrderData
import com.lanlavo.orders.ui.viewmodel.persistOfflineNomenclatureToPreferences
import com.lanlavo.orders.ui.viewmodel.readOfflineMasterData
import com.lanlavo.orders.ui.viewmodel.requestSilentMasterRefreshIfIdle
import com.lanlavo.orders.ui.viewmodel.saveOfflineMasterData
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Master data cached on load and used when the manager cannot be reached. */
@RunWith(RobolectricTestRunner::class)
class OfflineMasterDataTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file that holds the manager address and offline_orders_json.
     */
    private val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * The text expected in infoMessages whenever cached data is served; tests check only whether
     * it is present.
     */
    private val offlineNotice = "Офлайн режим: заредени са последно получените данни."

    /** Idles the main looper (viewModelScope) until [done] or 20 s. */
    private fun awaitState(vm: OrdersViewModel, done: (NewOrderUiState) -> Boolean): NewOrderUiState {
        // The deadline is checked before each idle, so a stuck load fails with the last state in
        // its message.
        val end = System.currentTimeMillis() + 20_000
        while (!done(vm.newOrderState.value)) {
            check(System.currentTimeMillis() < end) { "timeout: ${vm.newOrderState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives work on other threads time to post back before the next idle.
            Thread.sleep(20)
        }
        return vm.newOrderState.value
    }

    /**
     * Done when not loading and either items arrived or an error was set, so both the offline case
     * and the failing case end the wait.
     */
    private fun loaded(s: NewOrderUiState) = !s.isLoading && (s.items.isNotEmpty() || s.error != null)

    /** A fresh view model behind the gate loads the new-order data of object 1 for user 2. */
    private fun loadNewOrder(): NewOrderUiState {
        // bindContext stands for passing the gate; the third test shows that without it no refresh
        // starts.
        val vm = OrdersViewModel().apply { bindContext(ctx) }
        vm.loadNewOrderData(ctx, 1, 2)
        return awaitState(vm, ::loaded)
    }

    private fun cacheOneItem(vm: OrdersViewModel) {
        // Gson builds the item from just id and name, enough to tell a stored cache from none.
        val items = Gson().fromJson<List<ItemDTO>>("""[{"id":1,"name":"Вода"}]""", ItemListType().type)
        // Stock of 5.0 for item 1; every other list and map is empty.
        vm.saveOfflineMasterData(
            ctx, items = items, itemGroups = emptyList(), partners = emptyList(), partnerGroups = emptyList(),
            locations = emptyList(), locationGroups = emptyList(), users = emptyList(), userGroups = emptyList(),
            storeQtyByItem = mapOf(1 to 5.0), storeQtyByItemLocation = emptyMap(), storeQtyByItemGlobal = emptyMap(),
        )
    }

    @Test
    fun afterOneLoadTheCacheServesWhenTheManagerIsGone() {
        val manager = TestManager.start(ctx)
        // The online load stops the manager in finally even if it fails, so the second load cannot
        // reach it.
        val online = try { loadNewOrder() } finally { manager.stop() }
        assertNull(online.error)

        val offline = loadNewOrder()

        assertTrue(offlineNotice in offline.infoMessages)
        // Equal lists mean items, partners and store stock survive the round trip through the
        // cache unchanged.
        assertEquals(online.items, offline.items)
        assertEquals(online.partners, offline.partners)
        assertEquals(online.storeItems, offline.storeItems)
    }

    @Test
    fun withoutACacheTheLoadErrorShows() {
        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "$closedPort").commit()
        // init runs after the preferences are written, so it starts from the closed port.
        RetrofitClient.init(ctx)

        val state = loadNewOrder()

        assertTrue(state.items.isEmpty())
        assertTrue(state.error.orEmpty().startsWith("Грешка при зареждане"))
        // No notice, because there was nothing cached to serve.
        assertTrue(offlineNotice !in state.infoMessages)
    }

    @Test
    fun networkBackRefreshesOnlyBehindTheGateAndWhenIdle() {
        val manager = TestManager.start(ctx)
        try {
            val vm = OrdersViewModel()
            // Before bindContext this request must be ignored.
            vm.requestSilentMasterRefreshIfIdle(ctx)
            shadowOf(Looper.getMainLooper()).idle()
            // Not bound yet (gate not passed): no load starts.
            assertTrue(vm.newOrderState.value.let { !it.isLoading && it.items.isEmpty() })

            vm.bindContext(ctx)
            vm.requestSilentMasterRefreshIfIdle(ctx)
            assertTrue(awaitState(vm, ::loaded).items.isNotEmpty())
            // A silent refresh must also write the cache.
            assertNotNull(vm.readOfflineMasterData(ctx))
        } finally {
            manager.stop()
        }
    }

    @Test
    fun newGenerationObjectOrManagerAddressClearsTheCache() {
        val vm = OrdersViewModel()
        // The queue is set first, so the last check can show that invalidation left it alone.
        prefs.edit().putString("offline_orders_json", "[]").commit()
        cacheOneItem(vm)
        // Neither call with the same generation, object and address may clear the cache.
        vm.checkAndInvalidateCache(ctx, 7L, 1, "127.0.0.1:18701")
        vm.checkAndInvalidateCache(ctx, 7L, 1, "127.0.0.1:18701")
        // Unchanged: kept, stock keys read back as ids.
        assertEquals(mapOf(1 to 5.0), vm.readOfflineMasterData(ctx)?.storeQtyByItem)

        // Each case changes one more value than the last, so generation 7→8, object 1→2 and port
        // 18701→18702 must each clear the cache on their own.
        for ((generation, objectId, address) in listOf(
            Triple(8L, 1, "127.0.0.1:18701"), Triple(8L, 2, "127.0.0.1:18701"), Triple(8L, 2, "127.0.0.1:18702"),
        )) {
            // The cache is refilled each round, since the previous round cleared it.
            cacheOneItem(vm)
            vm.checkAndInvalidateCache(ctx, generation, objectId, address)
            assertNull("$generation/$objectId/$address", vm.readOfflineMasterData(ctx))
        }
        // The queue of unsent orders is not part of the cache.
        assertEquals("[]", prefs.getString("offline_orders_json", null))
    }

    @Test
    fun stopBeforeAnyLoadKeepsTheCache() {
        cacheOneItem(OrdersViewModel())
        // A view model that never loaded must not overwrite the saved cache with its empty lists;
        // a third instance still reads item 1.
        OrdersViewModel().persistOfflineNomenclatureToPreferences(ctx)
        assertEquals(1, OrdersViewModel().readOfflineMasterData(ctx)?.items?.single()?.id)
    }
}
