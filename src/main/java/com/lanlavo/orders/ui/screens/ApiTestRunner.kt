/*
 * Runs the manager ping on the IO dispatcher, then publishes the returned text: two flags from
 * phrase matches, the busy flag cleared, the text as the message.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Изпълнява теста на API във фонов поток и записва резултата в състоянията на екрана.
 */
internal suspend fun runApiTest(
    context: Context,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
    apiTestStrongOk: MutableState<Boolean>,
    apiTestPartial: MutableState<Boolean>,
    apiTesting: MutableState<Boolean>,
    apiTestMessage: MutableState<String>,
) {
    // The blocking ping runs on Dispatchers.IO; later state writes resume on the caller's
    // dispatcher.
    val body = withContext(Dispatchers.IO) {
        pingManagerAndAdvise(
            context = context,
            managerIp = managerIp,
            managerPort = managerPort,
            managerDatabaseName = managerDatabaseName,
        )
    }
    // Independent substring checks, so both, one or neither flag can be true.
    apiTestStrongOk.value = body.contains("Връзката е ОК")
    apiTestPartial.value = body.contains("Сървърът отговаря")
    apiTesting.value = false
    apiTestMessage.value = body
}
