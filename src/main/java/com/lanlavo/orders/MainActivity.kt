/*
 * Hosts the app's single Compose UI and gates it on a license check. Startup initialises the
 * network client, schedules periodic and immediate sync and registers a default-network callback
 * before any UI is set. The composition holds a nullable outcome state: null shows a progress
 * indicator, and each outcome variant swaps in its own navigation graph (manager settings setup,
 * update prompt, blocked screen, or the full orders flow). Each retry action here resets the
 * outcome to null and lets OrdersViewModel.checkLicense write the next one, so the screen passes
 * through the spinner again. The activity-scoped OrdersViewModel is shared by the composables and
 * onStop, and onDestroy unregisters the callback kept in a field.
 */
package com.lanlavo.orders

import android.net.ConnectivityManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.sync.SyncScheduler
import com.lanlavo.orders.ui.screens.NewOrderScreen
import com.lanlavo.orders.ui.screens.OrderDetailScreen
import com.lanlavo.orders.ui.screens.OrdersListScreen
import com.lanlavo.orders.ui.screens.SettingsScreen
import com.lanlavo.orders.ui.theme.MicroinvestOrdersTheme
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.persistOfflineNomenclatureToPreferences
import com.lanlavo.orders.update.LicenseCheckOutcome
import com.lanlavo.orders.util.AppThemeMode
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.orders.util.RequestStartupRuntimePermissions
import kotlinx.coroutines.launch

/**
 * Single activity; all screens are composables chosen by the license outcome and Navigation
 * Compose, so no other activity is started from here.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the registered callback so onDestroy can unregister the same instance; null before
     * registration and after teardown.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStop() {
        super.onStop()
        // ViewModelProvider(this) resolves the same activity-scoped instance that viewModel()
        // returns inside setContent, so the nomenclature held by the UI is what gets persisted
        // each time the activity leaves the foreground.
        ViewModelProvider(this)[OrdersViewModel::class.java].persistOfflineNomenclatureToPreferences(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregistering a callback that ConnectivityManager does not hold throws
        // IllegalArgumentException, which is why this is guarded by the null check and the field
        // is cleared right after.
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialisation comes first so that the sync scheduling and the callback registration
        // that follow run after it.
        RetrofitClient.init(this)
        SyncScheduler.schedulePeriodic(this)
        // Besides the periodic schedule, one sync is requested right away, so data is refreshed at
        // launch without waiting for the first periodic run.
        SyncScheduler.triggerImmediate(this)
        registerNetworkSyncCallback()
        enableEdgeToEdge()
        setContent {
            RequestStartupRuntimePermissions()
            // Preferences and the initial theme are read once per composition via remember; later
            // theme changes only flow through setAppTheme.
            val sp = remember { AppUserPreferences.prefs(this@MainActivity) }
            var appTheme by remember { mutableStateOf(AppThemeMode.fromPrefs(sp)) }
            // Updates the Compose state so the theme switches immediately, and writes the pref
            // value so the same mode is restored by fromPrefs on the next launch.
            val setAppTheme: (AppThemeMode) -> Unit = { mode: AppThemeMode ->
                appTheme = mode
                AppUserPreferences.putString(this@MainActivity, AppThemeMode.PREF_APP_THEME_MODE, mode.prefValue)
            }
            MicroinvestOrdersTheme(appTheme = appTheme) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                // Activity-scoped, so it survives configuration changes and is the same instance
                // used in onStop.
                val viewModel: OrdersViewModel = viewModel()
                
                // Check manager IP first
                val needsManagerSettings = remember {
                    // A missing key and a blank value are treated alike: null becomes empty via
                    // orEmpty, and e.g. "  " trims to "" and also counts as needing settings.
                    // Because remember has no key, this is not re-read after the user saves an IP;
                    // the re-check goes through onCheckLicense instead.
                    getSharedPreferences("app_settings", MODE_PRIVATE)
                        .getString("manager_ip", "")?.trim().orEmpty().isEmpty()
                }
                
                val licenseCheckOutcome = remember {
                    // Starts at NeedsManagerSettings when no IP is stored so the settings screen
                    // appears at once; otherwise null, which renders the spinner until an outcome
                    // is written.
                    mutableStateOf<LicenseCheckOutcome?>(
                        if (needsManagerSettings) LicenseCheckOutcome.NeedsManagerSettings else null,
                    )
                }
                
                // Keyed on Unit, so the startup check runs once when this part of the composition
                // first appears, not on every recomposition. The state holder is passed in, and
                // the when below renders whatever value it holds.
                LaunchedEffect(Unit) {
                    licenseCheckStart(needsManagerSettings, viewModel, this@MainActivity, licenseCheckOutcome)
                }
                
                // Each branch creates its own NavController, so switching outcome discards the
                // previous branch's back stack and its remembered state.
                when (val outcome = licenseCheckOutcome.value) {
                    null -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    "Проверка на лиценз...",
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                    // Setup graph with only the settings route; the user must enter manager
                    // settings before anything else is reachable.
                    LicenseCheckOutcome.NeedsManagerSettings -> {
                        val setupNavController = rememberNavController()
                        NavHost(
                            navController = setupNavController,
                            startDestination = "settings"
                        ) {
                            composable("settings") {
                                // onCheckLicense sets the outcome to null first so the spinner
                                // replaces this graph while checkLicense runs, then its callback
                                // writes the result. onExitApp closes the activity.
                                SettingsScreen(
                                    navController = setupNavController,
                                    onCheckLicense = {
                                        licenseCheckOutcome.value = null
                                        viewModel.checkLicense(this@MainActivity) { licenseCheckOutcome.value = it }
                                    },
                                    onExitApp = { finish() },
                                    onThemeModeChange = setAppTheme,
                                )
                            }
                        }
                    }
                    is LicenseCheckOutcome.AppUpdateRequired -> {
                        // Captures the smart-cast outcome so its message can be read inside the
                        // nested lambdas.
                        val upd = outcome
                        val setupNavController = rememberNavController()
                        // Tied to this branch: if the outcome changes and the branch leaves the
                        // composition, a running download coroutine is cancelled.
                        val scope = rememberCoroutineScope()
                        // updBusy disables both the download and the re-check buttons while a
                        // download is in progress; the Settings button stays enabled.
                        val updBusy = remember { mutableStateOf(false) }
                        // Last download error, shown under the explanatory texts; null hides it.
                        val updErr = remember { mutableStateOf<String?>(null) }
                        NavHost(navController = setupNavController, startDestination = "app_update") {
                            composable("app_update") {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(24.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                                        ),
                                    ) {
                                        Column(
                                            modifier = Modifier.padding(24.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(14.dp),
                                        ) {
                                            Text(
                                                "Налична е нова версия",
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.Bold,
                                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            )
                                            Text(
                                                upd.message,
                                                style = MaterialTheme.typography.bodyMedium,
                                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                textAlign = TextAlign.Center,
                                            )
                                            Text(
                                                "Започната поръчка се запазва автоматично като чернова до след рестарт.",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                textAlign = TextAlign.Center,
                                            )
                                            updErr.value?.let { msg ->
                                                Text(
                                                    msg,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.error,
                                                    textAlign = TextAlign.Center,
                                                )
                                            }
                                            Button(
                                                onClick = {
                                                    scope.launch {
                                                        // The busy and error states are passed as holders so
                                                        // the download can toggle the button state and
                                                        // report a failure text without returning a value
                                                        // here.
                                                        downloadApkUpdate(
                                                            this@MainActivity,
                                                            updBusy,
                                                            updErr,
                                                        )
                                                    }
                                                },
                                                enabled = !updBusy.value,
                                            ) {
                                                Text(
                                                    if (updBusy.value) {
                                                        "Теглене…"
                                                    } else {
                                                        "Изтегли от Мениджъра"
                                                    },
                                                )
                                            }
                                            // Same reset-then-check pattern as the setup screen;
                                            // if the update has been installed, the new check can
                                            // move the app to another outcome.
                                            OutlinedButton(
                                                onClick = {
                                                    licenseCheckOutcome.value = null
                                                    viewModel.checkLicense(this@MainActivity) {
                                                        licenseCheckOutcome.value = it
                                                    }
                                                },
                                                enabled = !updBusy.value,
                                            ) { Text("Проверка отново") }
                                            OutlinedButton(
                                                onClick = {
                                                    setupNavController.navigate("settings")
                                                },
                                            ) { Text("Настройки") }
                                        }
                                    }
                                }
                            }
                            // This SettingsScreen gets only the navigation and theme callbacks,
                            // unlike the setup one, which also receives license-check and exit
                            // actions.
                            composable("settings") {
                                SettingsScreen(
                                    navController = setupNavController,
                                    onThemeModeChange = setAppTheme,
                                )
                            }
                        }
                    }
                    is LicenseCheckOutcome.LicenseBlocked -> {
                        val setupNavController = rememberNavController()
                        // The blocked screen offers only a re-check and settings; the orders graph
                        // stays unreachable until checkLicense writes another outcome.
                        NavHost(navController = setupNavController, startDestination = "blocked") {
                            composable("blocked") {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(32.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = MaterialTheme.colorScheme.errorContainer,
                                        ),
                                    ) {
                                        Column(
                                            modifier = Modifier.padding(24.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(16.dp),
                                        ) {
                                            Text(
                                                "⛔",
                                                style = MaterialTheme.typography.displayMedium,
                                            )
                                            Text(
                                                "Достъпът е блокиран",
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.Bold,
                                                color = MaterialTheme.colorScheme.onErrorContainer,
                                            )
                                            // outcome is smart-cast to LicenseBlocked in this
                                            // branch, so its message is read directly.
                                            Text(
                                                outcome.message,
                                                style = MaterialTheme.typography.bodyMedium,
                                                color = MaterialTheme.colorScheme.onErrorContainer,
                                                textAlign = TextAlign.Center,
                                            )
                                            // Clears the outcome to show the spinner, then stores
                                            // whatever checkLicense reports, which may again be
                                            // LicenseBlocked.
                                            Button(
                                                onClick = {
                                                    licenseCheckOutcome.value = null
                                                    viewModel.checkLicense(this@MainActivity) { licenseCheckOutcome.value = it }
                                                },
                                            ) {
                                                Text("Проверка отново")
                                            }
                                            OutlinedButton(
                                                onClick = { setupNavController.navigate("settings") },
                                            ) {
                                                Text("Настройки")
                                            }
                                        }
                                    }
                                }
                            }
                            composable("settings") {
                                SettingsScreen(
                                    navController = setupNavController,
                                    onThemeModeChange = setAppTheme,
                                )
                            }
                        }
                    }
                    is LicenseCheckOutcome.Ok -> {
                        // Runs bindViewModelContext once when the Ok branch enters the
                        // composition; a later re-check that returns Ok again re-enters and runs
                        // it again.
                        LaunchedEffect(Unit) {
                            bindViewModelContext(viewModel, this@MainActivity)
                        }

                        val navController = rememberNavController()

                        // These values are read on every recomposition of this branch rather than
                        // remembered, so they reflect the stored settings at that moment.
                        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
                        // -1 is the default when no object is stored; user_id defaults to 1 and
                        // object_name to an empty string.
                        val currentObjectId = prefs.getInt("object_id", -1)
                        val currentObjectName = prefs.getString("object_name", "") ?: ""
                        val currentUserId = prefs.getInt("user_id", 1)

                        NavHost(
                            navController = navController,
                            startDestination = "orders"
                        ) {
                            // Start destination of the main flow; the other routes are reached by
                            // navigating with these route strings.
                            composable("orders") {
                                OrdersListScreen(navController, viewModel)
                            }

                            // The object and user values read above are passed in as plain
                            // arguments, so this screen sees the values from the last
                            // recomposition, not live preference updates.
                            composable("new_order") {
                                NewOrderScreen(
                                    navController, viewModel,
                                    currentObjectId, currentObjectName, currentUserId,
                                )
                            }

                            // The path segment is parsed as an Int by NavType.IntType, e.g.
                            // navigating to "order_detail/42" gives docNum 42.
                            composable(
                                "order_detail/{documentNumber}",
                                arguments = listOf(
                                    navArgument("documentNumber") { type = NavType.IntType }
                                )
                            ) { backStackEntry ->
                                backStackEntry.arguments?.let { args ->
                                    val docNum = args.getInt("documentNumber")
                                    // If the back-stack entry has no arguments, the let block is
                                    // skipped and nothing is drawn for this route.
                                    OrderDetailScreen(navController, docNum, viewModel)
                                }
                            }

                            // The main graph's settings route shares the same theme callback, so a
                            // theme change here applies app-wide at once.
                            composable("settings") {
                                SettingsScreen(
                                    navController = navController,
                                    onThemeModeChange = setAppTheme,
                                )
                            }
                        }
                    }
                }
            }
            }
        }
    }

    /**
     * Registers a callback that, whenever a default network with internet becomes available,
     * triggers a sync and a quiet master-data refresh (NetworkSyncCallback).
     * Registration needs the ACCESS_NETWORK_STATE permission.
     */
    private fun registerNetworkSyncCallback() {
        // Same service lookup as in onDestroy, so registration and unregistration both go through
        // ConnectivityManager.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback is given the ConnectivityManager and this activity as context for the work
        // it triggers.
        val cb = NetworkSyncCallback(cm, this)
        // Tracks only the system default network, so switching from Wi-Fi to mobile data counts as
        // a new default network becoming available.
        cm.registerDefaultNetworkCallback(cb)
        // Stored so onDestroy can pass the same instance to unregisterNetworkCallback.
        networkCallback = cb
    }
}
