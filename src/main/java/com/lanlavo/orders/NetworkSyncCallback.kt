/*
 * Network callback that, when an internet-capable network appears, triggers an immediate sync and
 * requests a silent master refresh from the activity's OrdersViewModel.
 */
package com.lanlavo.orders

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.lifecycle.ViewModelProvider

import com.lanlavo.orders.sync.SyncScheduler
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.requestSilentMasterRefreshIfIdle

internal class NetworkSyncCallback(
    private val cm: ConnectivityManager,
    private val activity: MainActivity,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // If the capabilities can't be read, the callback does nothing.
        val caps = cm.getNetworkCapabilities(network) ?: return
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            SyncScheduler.triggerImmediate(activity)
            // ViewModelProvider on the activity returns the activity-scoped instance, creating it
            // if needed.
            ViewModelProvider(activity).get(OrdersViewModel::class.java)
                .requestSilentMasterRefreshIfIdle(activity)
        }
    }
}
