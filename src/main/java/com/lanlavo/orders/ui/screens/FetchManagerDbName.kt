/*
 * Gets the manager's database name by passing the IP and port from a parsed QR result to
 * SettingsDiagnostics.
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.util.ManagerQrParser
import com.lanlavo.orders.util.SettingsDiagnostics

internal suspend fun fetchManagerDbName(parsed: ManagerQrParser.Result): String? =
    SettingsDiagnostics.fetchManagerDatabaseName(parsed.managerIp, parsed.managerPort)
