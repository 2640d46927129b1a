package com.lanlavo.orders

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.lanlavo.stubs.ManagerStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (README), not part of the test suite: Robolectric stands in for the device.
 * With -Dmanager=standin it starts the manager stand-in on 127.0.0.1 and points manager_ip and
 * manager_port at it; then it starts the app as Android does (FastOrdersApplication, MainActivity),
 * lets it settle and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app: Context = RuntimeEnvironment.getApplication()
        // The device's own id, as a real device has one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7a1d0c42b9f3a8")
        val manager = if (System.getProperty("manager") == "standin") {
            ManagerStandIn.start(System.getProperty("manager.port", "18701").toInt()).also {
                app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("manager_ip", "127.0.0.1")
                    .putString("manager_port", it.port.toString())
                    .commit()
                println("Manager stand-in: http://127.0.0.1:${it.port}/")
            }
        } else null
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(15_000) {
                    compose.onAllNodes(hasText("Проверка на лиценз...")).fetchSemanticsNodes().isEmpty()
                }
                compose.waitForIdle()
                println("===== Screen =====")
                printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                println("==================")
            }
        } finally {
            manager?.stop()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
