/*
 * Checks whether the manager host accepts a TCP connection, using host and port from app settings
 * with built-in defaults.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun isManagerReachableQuick(context: Context): Boolean {
    val sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val ip = sp.getString("manager_ip", "192.168.0.77")?.trim().orEmpty()
    // A blank or non-numeric stored port falls back to 18701.
    val port = sp
        .getString("manager_port", "18701")
        ?.trim()
        ?.toIntOrNull() ?: 18701
    // A blank stored host returns false without trying to connect.
    if (ip.isEmpty()) return false
    // Any connect failure within the 700 ms timeout counts as unreachable
    return runCatching {
        Socket().use { s -> s.connect(InetSocketAddress(ip, port), 700) }
        true
    }.getOrDefault(false)
}
