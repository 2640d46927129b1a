/*
 * Builds the settings screen as one scrolling column that holds five independent sections. Each
 * section loads its values from SharedPreferences once, keeps them in remembered state and writes
 * each change back with commit. The sections share no state with one another. The manager section
 * writes to app_settings and then re-initialises RetrofitClient. The printer section keeps a JSON
 * array of PrinterEntry plus a selected id, and the module-internal helpers persistPrinters,
 * loadPrinters, resolvedProtocol and resolvedCodePage read and write that same data. Slow work
 * such as the connection test, printer jobs and diagnostic export runs in coroutines from the
 * composition scope and reports back through MutableState holders passed into it.
 */
package com.lanlavo.orders.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.bluetooth.BluetoothManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.scan.PortraitCaptureActivity
import com.lanlavo.orders.util.AppThemeMode
import com.lanlavo.orders.util.AppThemeModeSelector
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.orders.util.ManagerQrParser
import com.lanlavo.orders.util.ScannerPreferences
import com.lanlavo.orders.util.ThermalEscPosProfile
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Настройки: връзка с Мениджъра, тема, скенер, принтери и диагностика.
 *
 * onCheckLicense и onExitApp идват само от началния екран (без IP на Мениджъра); там няма стрелка
 * назад, защото няма къде да се върне.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    navController: NavController,
    onCheckLicense: (() -> Unit)? = null,
    onExitApp: (() -> Unit)? = null,
    onThemeModeChange: (AppThemeMode) -> Unit,
) {
    // This is read on each composition. When no entry sits below this screen on the back stack,
    // the navigation icon slot stays empty.
    val canGoBack = navController.previousBackStackEntry != null
    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsSlots.settingsTitle,
                navigationIcon = {
                    if (canGoBack) {
                        IconButton(onClick = { navController.popBackStack() }, content = SettingsSlots.backIcon)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each section emits its children straight into this Column, with no wrapper, so the
            // 10 dp spacing applies between every field and button. The call order sets the order
            // of the sections on screen.
            ManagerConnectionSection(onCheckLicense, onExitApp)
            ThemeSection(onThemeModeChange)
            ScannerSection()
            PrinterSection()
            DiagnosticSection()
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The divider comes before every title and marks the only visible boundary between sections,
    // because the sections have no container of their own.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Text(text = text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

/** IP, порт и база на Мениджъра в app_settings; тест на връзката и QR кодът на Мениджъра. */
@Composable
private fun ManagerConnectionSection(onCheckLicense: (() -> Unit)?, onExitApp: (() -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one SharedPreferences handle across recompositions. The fields below read
    // from it only once, so edits on screen stay in state until saveManager stores them.
    val appPrefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val managerIp = remember { mutableStateOf(appPrefs.getString("manager_ip", "").orEmpty()) }
    // If no port is stored, the field shows "18701". Saving an empty field writes the same
    // default, so the stored port is never blank.
    val managerPort = remember { mutableStateOf(appPrefs.getString("manager_port", "18701").orEmpty()) }
    val managerDatabaseName = remember { mutableStateOf(appPrefs.getString("manager_db_name", "").orEmpty()) }
    // apiTesting disables the test button while a check runs. apiTestStrongOk and apiTestPartial
    // choose the colour of apiTestMessage further down.
    val apiTesting = remember { mutableStateOf(false) }
    val apiTestStrongOk = remember { mutableStateOf(false) }
    val apiTestPartial = remember { mutableStateOf(false) }
    val apiTestMessage = remember { mutableStateOf("") }
    val savedMessage = remember { mutableStateOf<String?>(null) }
    val qrError = remember { mutableStateOf<String?>(null) }

    // All three values are trimmed before storing. commit, unlike apply, finishes the write before
    // RetrofitClient.init is called on the next line.
    val saveManager = {
        appPrefs.edit()
            .putString("manager_ip", managerIp.value.trim())
            .putString("manager_port", managerPort.value.trim().ifEmpty { "18701" })
            .putString("manager_db_name", managerDatabaseName.value.trim())
            .commit()
        // The API client switches to the saved address from its next call on.
        RetrofitClient.init(context)
        savedMessage.value = "Настройките са запазени."
    }
    // The launcher has to be registered during composition. Its callback runs when the scanner
    // activity returns, and a returned string goes on to ManagerQrParser.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        // A cancelled scan has no contents and changes nothing.
        val text = result.contents ?: return@rememberLauncherForActivityResult
        // A null result means the text is not a Manager code. The error is shown, and the IP, port
        // and database fields keep their previous values.
        val parsed = ManagerQrParser.parse(text)
        if (parsed == null) {
            qrError.value = "Това не е QR код на Мениджъра."
            return@rememberLauncherForActivityResult
        }
        // A good scan clears an earlier QR error. The IP and port are only placed in the fields;
        // they are stored when the user presses save.
        qrError.value = null
        managerIp.value = parsed.managerIp
        managerPort.value = parsed.managerPort
        // The database name is fetched on the IO dispatcher. A null or blank reply leaves the name
        // already in the field.
        scope.launch {
            val dbName = withContext(Dispatchers.IO) { fetchManagerDbName(parsed) }
            if (!dbName.isNullOrBlank()) managerDatabaseName.value = dbName
        }
    }

    SectionTitle("Връзка с Мениджъра")
    OutlinedTextField(
        value = managerIp.value,
        onValueChange = { managerIp.value = it.trim() },
        label = SettingsSlots.managerIpLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = managerPort.value,
        onValueChange = { v -> managerPort.value = v.filter { it.isDigit() } },
        label = SettingsSlots.managerPortLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    // Filled from the manager (test or QR), not typed.
    OutlinedTextField(
        value = managerDatabaseName.value,
        onValueChange = {},
        readOnly = true,
        label = { Text("База данни") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = saveManager, content = SettingsSlots.saveManagerLabel)
        // The running flag is set and the old message cleared before the coroutine starts, so the
        // button label changes at once and a second tap is blocked.
        OutlinedButton(
            onClick = {
                apiTesting.value = true
                apiTestMessage.value = ""
                scope.launch {
                    // The MutableState holders themselves are passed here, not their current
                    // values, so runApiTest works on the same state this section reads.
                    runApiTest(
                        context, managerIp, managerPort, managerDatabaseName,
                        apiTestStrongOk, apiTestPartial, apiTesting, apiTestMessage,
                    )
                }
            },
            enabled = !apiTesting.value,
        ) { Text(if (apiTesting.value) "Проверка…" else "Тест на връзката") }
    }
    // The scan is limited to QR codes in a portrait activity with the orientation locked and no
    // beep. The result goes to qrLauncher above.
    OutlinedButton(
        onClick = {
            qrLauncher.launch(
                ScanOptions()
                    .setCaptureActivity(PortraitCaptureActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Насочете камерата към QR кода в Мениджъра")
                    .setBeepEnabled(false)
                    .setOrientationLocked(true),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        content = SettingsSlots.scanManagerQrLabel,
    )
    // Nothing clears savedMessage after it is first set, so the notice stays for the life of this
    // composition even after later edits.
    savedMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    qrError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (apiTestMessage.value.isNotBlank()) {
        Text(
            apiTestMessage.value,
            style = MaterialTheme.typography.bodySmall,
            color = when {
                // A full success takes priority over a partial one. When neither flag is set, the
                // message is shown in the error colour.
                apiTestStrongOk.value -> MaterialTheme.colorScheme.primary
                apiTestPartial.value -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.error
            },
        )
    }
    // Only on the start screen: the address is saved first, so the check uses what is on screen.
    if (onCheckLicense != null || onExitApp != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // saveManager runs synchronously before check(), so the check starts only after the
            // new address has been committed and the client re-initialised.
            onCheckLicense?.let { check ->
                Button(onClick = { saveManager(); check() }) { Text("Проверка на лиценза") }
            }
            // Exit only calls the callback; it does not save the fields first.
            onExitApp?.let { exit -> OutlinedButton(onClick = exit) { Text("Изход") } }
        }
    }
}

/** Изборът се прилага веднага през onThemeModeChange, която го и записва. */
@Composable
private fun ThemeSection(onThemeModeChange: (AppThemeMode) -> Unit) {
    val context = LocalContext.current
    // The mode is read once from the user preferences. The local state is updated before the
    // callback, so the selector shows the new choice at once.
    var themeMode by remember { mutableStateOf(AppThemeMode.fromPrefs(AppUserPreferences.prefs(context))) }
    AppThemeModeSelector(
        themeMode = themeMode,
        onThemeModeSelected = { mode ->
            themeMode = mode
            onThemeModeChange(mode)
        },
    )
}

/**
 * The order of the list is the order of the chips. The first element of each pair is the value
 * written under KEY_MODE, and the second is only the label.
 */
private val scannerModes = listOf(
    ScannerPreferences.MODE_NONE to "Без скенер",
    ScannerPreferences.MODE_BUILTIN to "Вграден",
    ScannerPreferences.MODE_BLUETOOTH to "Bluetooth",
    ScannerPreferences.MODE_CAMERA to "Камера",
)

/**
 * Before Android 12 (API 31), BLUETOOTH_CONNECT is not a runtime permission, so the check counts
 * as passed on those versions.
 */
private fun hasBluetoothConnectPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED

/** Сдвоените Bluetooth устройства като (име, адрес); празно без разрешение или без адаптер. */
@SuppressLint("MissingPermission")
private fun pairedBluetoothDevices(context: Context): List<Pair<String, String>> {
    // Both the missing-permission case and the no-adapter case give an empty list, which the
    // dialogs show as "no paired devices".
    if (!hasBluetoothConnectPermission(context)) return emptyList()
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        ?: return emptyList()
    // runCatching turns any exception from reading the bonded set into an empty list. A device
    // with no name is listed with its address in both places of the pair.
    return runCatching {
        adapter.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }
    }.getOrDefault(emptyList())
}

/** Разрешението за Bluetooth връзка и бутонът, който го иска. */
@Composable
private fun rememberBluetoothPermission(): Pair<MutableState<Boolean>, () -> Unit> {
    val context = LocalContext.current
    // granted starts from the current permission check and changes only in the launcher callback.
    // The returned lambda only starts the request, and the answer arrives later through that
    // callback.
    val granted = remember { mutableStateOf(hasBluetoothConnectPermission(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted.value = it
    }
    return granted to { launcher.launch(Manifest.permission.BLUETOOTH_CONNECT) }
}

/** Режим на скенера, Bluetooth скенер от сдвоените устройства и количество 1 при сканиране. */
@Composable
private fun ScannerSection() {
    val context = LocalContext.current
    val userPrefs = remember { ScannerPreferences.prefs(context) }
    // The mode is read through ScannerPreferences.getMode, while the chips below write KEY_MODE
    // directly into the same preferences.
    val scannerMode = remember { mutableStateOf(ScannerPreferences.getMode(context)) }
    val scannerBtName = remember { mutableStateOf(userPrefs.getString(ScannerPreferences.KEY_BT_NAME, "").orEmpty()) }
    val scannerBtAddress = remember { mutableStateOf(userPrefs.getString(ScannerPreferences.KEY_BT_ADDRESS, "").orEmpty()) }
    val defaultQtyOne = remember { mutableStateOf(userPrefs.getBoolean(ScannerPreferences.KEY_DEFAULT_QTY_ONE, false)) }
    val showScannerBtDialog = remember { mutableStateOf(false) }
    val (btGranted, requestBt) = rememberBluetoothPermission()

    SectionTitle("Скенер за баркод")
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip stores its mode immediately with commit; this section has no separate save
        // step.
        scannerModes.forEach { (mode, label) ->
            FilterChip(
                selected = scannerMode.value == mode,
                onClick = {
                    scannerMode.value = mode
                    userPrefs.edit().putString(ScannerPreferences.KEY_MODE, mode).commit()
                },
                label = { Text(label) },
            )
        }
    }
    // The chosen scanner and its button appear only in Bluetooth mode. Switching to another mode
    // leaves the stored name and address as they are.
    if (scannerMode.value == ScannerPreferences.MODE_BLUETOOTH) {
        Text(
            if (scannerBtAddress.value.isBlank()) {
                "Няма избран Bluetooth скенер."
            } else {
                "Скенер: ${scannerBtName.value} (${scannerBtAddress.value})"
            },
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = { showScannerBtDialog.value = true }, content = SettingsSlots.chooseScannerLabel)
    }
    // Like the mode chips, the switch writes its value at once, so the stored flag always matches
    // what is on screen.
    SwitchRow("Количество 1 по подразбиране при сканиране", defaultQtyOne.value) {
        defaultQtyOne.value = it
        userPrefs.edit().putBoolean(ScannerPreferences.KEY_DEFAULT_QTY_ONE, it).commit()
    }

    if (showScannerBtDialog.value) {
        // This is keyed on btGranted. Without permission the list is empty, and once the user
        // grants it inside the dialog the paired devices are read again.
        val paired = remember(btGranted.value) { pairedBluetoothDevices(context) }
        // The row content is rebuilt only when the device list changes. It receives the
        // preferences and the name, address and dialog-visibility holders, and each row calls it
        // with its LazyItemScope and index.
        val pairItem = remember(paired) {
            SettingsPairItem(paired, userPrefs, scannerBtName, scannerBtAddress, showScannerBtDialog)
        }
        AlertDialog(
            onDismissRequest = { showScannerBtDialog.value = false },
            title = SettingsSlots.scannerDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The permission button is shown only while the permission is missing, so it
                    // disappears after the launcher reports a grant.
                    if (!btGranted.value) Button(onClick = requestBt, content = SettingsSlots.scannerAllowBluetoothLabel)
                    if (paired.isEmpty()) {
                        Text("Няма сдвоени Bluetooth устройства.")
                    } else {
                        // The list is limited to 320 dp of height, and a longer list scrolls
                        // inside that space.
                        LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                            items(count = paired.size) { index -> pairItem(this, index) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showScannerBtDialog.value = false }, content = SettingsSlots.scannerCloseLabel)
            },
        )
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label takes the remaining width. The switch is controlled, so it moves only when the
    // caller updates the state passed as checked.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Both keys live in the AppUserPreferences file that PrinterSection opens.
 */
private const val KEY_SAVED_PRINTERS = "saved_printers_json"
private const val KEY_DEFAULT_PRINTER_ID = "default_printer_id"

/** Записва списъка с принтери в `saved_printers_json`. */
internal fun persistPrinters(userPrefs: SharedPreferences, gson: Gson, printers: List<PrinterEntry>) {
    // The list is written as an array so that loadPrinters can read it back as
    // Array<PrinterEntry>; an empty list is stored as "[]".
    userPrefs.edit().putString(KEY_SAVED_PRINTERS, gson.toJson(printers.toTypedArray())).commit()
}

/** Записаните принтери; нечетим списък се приема за празен. */
internal fun loadPrinters(userPrefs: SharedPreferences, gson: Gson): List<PrinterEntry> {
    // A missing or blank value returns an empty list straight away. Malformed JSON fails inside
    // runCatching and also ends as an empty list.
    val json = userPrefs.getString(KEY_SAVED_PRINTERS, null)?.takeIf { it.isNotBlank() } ?: return emptyList()
    return runCatching { gson.fromJson(json, Array<PrinterEntry>::class.java)?.toList() }.getOrNull().orEmpty()
}

/** Протоколът на принтера; без записан протокол решава старият профил. */
internal fun resolvedProtocol(sel: PrinterEntry): String =
    ThermalEscPosProfile.resolveFromStored(sel.escPosProfile, sel.escPosProtocol, sel.escPosCodePage).first

/** Кодовата таблица на принтера; без записана таблица решава старият профил. */
internal fun resolvedCodePage(sel: PrinterEntry): String =
    ThermalEscPosProfile.resolveFromStored(sel.escPosProfile, sel.escPosProtocol, sel.escPosCodePage).second

/**
 * Joins the paper, protocol and code page labels with " · ", adding " mm" after the paper label.
 * Protocol and code page come from the resolved values, not from the raw stored fields.
 */
private fun printerSummary(p: PrinterEntry): String =
    "${ThermalEscPosProfile.paperLabelCompact(p.paperWidthMm)} mm · " +
        "${ThermalEscPosProfile.protocolLabelCompact(resolvedProtocol(p))} · " +
        ThermalEscPosProfile.codePageLabelCompact(resolvedCodePage(p))

/**
 * Принтерите в `saved_printers_json`, избраният в `default_printer_id` (по него печата и
 * поръчката), хартия, протокол и кодова таблица на избрания, тестовете и печатът на поръчка.
 */
@Composable
private fun PrinterSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userPrefs = remember { AppUserPreferences.prefs(context) }
    val gson = remember { Gson() }
    // The list is loaded once. Because it is a snapshot state list, each add, removal or
    // replacement recomposes the rows, and every such edit is followed by persistPrinters so the
    // stored JSON stays in step.
    val printers = remember { mutableStateListOf<PrinterEntry>().apply { addAll(loadPrinters(userPrefs, gson)) } }
    // An empty id means no printer is selected. In that case sel is null and the per-printer
    // settings are hidden.
    val defaultPrinterId = remember { mutableStateOf(userPrefs.getString(KEY_DEFAULT_PRINTER_ID, "").orEmpty()) }
    val printOrderEnabled = remember { mutableStateOf(userPrefs.getBoolean("print_order_enabled", false)) }
    val showAddPrinter = remember { mutableStateOf(false) }
    val printerTesting = remember { mutableStateOf(false) }
    val printerTestOk = remember { mutableStateOf(false) }
    val printerTestMessage = remember { mutableStateOf<String?>(null) }
    val setupBusy = remember { mutableStateOf(false) }
    val setupOk = remember { mutableStateOf(false) }
    val setupMessage = remember { mutableStateOf("") }
    val pendingMark = remember { mutableStateOf("") }
    val showMarkPick = remember { mutableStateOf(false) }
    val (btGranted, requestBt) = rememberBluetoothPermission()
    // sel is recomputed on every composition. It is null when no entry has the stored id, for
    // example after the selected printer was removed elsewhere.
    val sel = printers.firstOrNull { it.id == defaultPrinterId.value }
    // busy covers both the test print and the two setup jobs. It disables all of their buttons and
    // the delete button.
    val busy = printerTesting.value || setupBusy.value

    // The state and the stored preference are always written together, so the radio buttons and
    // default_printer_id cannot drift apart.
    fun select(id: String) {
        defaultPrinterId.value = id
        userPrefs.edit().putString(KEY_DEFAULT_PRINTER_ID, id).commit()
    }
    // The selected entry is found by id. If it is missing, nothing happens; otherwise the entry is
    // replaced in place by change's result and the whole list is stored again.
    fun updateSelected(change: (PrinterEntry) -> PrinterEntry) {
        val i = printers.indexOfFirst { it.id == defaultPrinterId.value }
        if (i < 0) return
        printers[i] = change(printers[i])
        persistPrinters(userPrefs, gson, printers)
    }

    SectionTitle("Принтери")
    SwitchRow("Печат на поръчката след запис", printOrderEnabled.value) {
        printOrderEnabled.value = it
        userPrefs.edit().putBoolean("print_order_enabled", it).commit()
    }
    if (printers.isEmpty()) Text("Няма добавени принтери.", style = MaterialTheme.typography.bodySmall)
    // Tapping the row or its radio button selects that printer. A type of "BLUETOOTH" is labelled
    // Bluetooth, and any other type is labelled LAN.
    printers.forEach { p ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { select(p.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = p.id == defaultPrinterId.value, onClick = { select(p.id) })
            Column(modifier = Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Medium)
                Text(
                    "${if (p.type == "BLUETOOTH") "Bluetooth" else "LAN"} · ${p.address} · ${printerSummary(p)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { showAddPrinter.value = true },
            modifier = Modifier.weight(1f),
            content = SettingsSlots.addPrinterLabel,
        )
        // The delete button removes the selected entry, stores the list and selects the first
        // printer left. For example, with A and B and B selected, A becomes selected; with none
        // left, select("") clears the stored id.
        OutlinedButton(
            onClick = {
                printers.removeAll { it.id == defaultPrinterId.value }
                persistPrinters(userPrefs, gson, printers)
                select(printers.firstOrNull()?.id.orEmpty())
            },
            enabled = sel != null && !busy,
            modifier = Modifier.weight(1f),
            content = SettingsSlots.deletePrinterLabel,
        )
    }

    // Paper, protocol, code page and the three jobs are shown only while a printer is selected,
    // and they always act on sel.
    if (sel != null) {
        Text("Хартия", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored width passes through normalizePaperMm before it is compared with each
            // option. A chip writes the option's mm value as it is.
            ThermalEscPosProfile.paperWidths.forEach { opt ->
                FilterChip(
                    selected = ThermalEscPosProfile.normalizePaperMm(sel.paperWidthMm) == opt.mm,
                    onClick = { updateSelected { it.copy(paperWidthMm = opt.mm) } },
                    label = { Text(opt.labelBg) },
                )
            }
        }
        Text(
            "Протокол: ${ThermalEscPosProfile.protocolLabelBg(resolvedProtocol(sel))}",
            style = MaterialTheme.typography.labelLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The resolved protocol passes through protocolForUi before matching. A click stores
            // opt.id in escPosProtocol, and from then on that value feeds resolveFromStored.
            ThermalEscPosProfile.protocols.forEach { opt ->
                FilterChip(
                    selected = ThermalEscPosProfile.protocolForUi(resolvedProtocol(sel)) == opt.id,
                    onClick = { updateSelected { it.copy(escPosProtocol = opt.id) } },
                    label = { Text(opt.labelBg) },
                )
            }
        }
        Text(
            "Кодова таблица: ${ThermalEscPosProfile.codePageLabelBg(resolvedCodePage(sel))}",
            style = MaterialTheme.typography.labelLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Code page chips compare the resolved code page with opt.id directly, with no UI
            // mapping. This row scrolls sideways because it can be wider than the screen.
            ThermalEscPosProfile.codePages.forEach { opt ->
                FilterChip(
                    selected = resolvedCodePage(sel) == opt.id,
                    onClick = { updateSelected { it.copy(escPosCodePage = opt.id) } },
                    label = { Text(opt.labelBg) },
                )
            }
        }
        // The running flag is set and the old message cleared before launch. PrinterTestAction
        // receives the entry sel held when the button was tapped.
        Button(
            onClick = {
                printerTesting.value = true
                printerTestMessage.value = null
                scope.launch {
                    PrinterTestAction(sel, context, printerTesting, printerTestOk, printerTestMessage).run()
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (printerTesting.value) "Печат…" else "Тест печат") }
        printerTestMessage.value?.let {
            Text(it, color = if (printerTestOk.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
        // The Datecs check and the Cyrillic test share setupBusy, setupOk and setupMessage, so
        // only the result of the last job run is shown.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    setupBusy.value = true
                    setupMessage.value = ""
                    scope.launch {
                        // Besides the selected entry, this job receives the printer list, the
                        // preferences and the Gson instance.
                        runPrinterSetupForSelection(context, sel, printers, userPrefs, gson, setupBusy, setupOk, setupMessage)
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) { Text("Datecs проверка") }
            OutlinedButton(
                onClick = {
                    setupBusy.value = true
                    setupMessage.value = ""
                    scope.launch {
                        // The calibration receives pendingMark and showMarkPick, which are the two
                        // holders that control the code-page pick dialog below.
                        runCodePageCalibration(context, sel, setupBusy, setupOk, setupMessage, pendingMark, showMarkPick)
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) { Text("Тест за кирилица") }
        }
        // The waiting text depends only on setupBusy, so it does not appear during the test print.
        if (setupBusy.value) Text("Изчакване на принтера…", style = MaterialTheme.typography.bodySmall)
        if (setupMessage.value.isNotBlank()) {
            Text(
                setupMessage.value,
                color = if (setupOk.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
    }

    // Picking a row sets pendingMark to that code page's calibrateMark. Save looks the mark up and
    // stores the page id on the selected printer; an unknown or empty mark stores nothing, but the
    // dialog still closes.
    if (showMarkPick.value) {
        AlertDialog(
            onDismissRequest = { showMarkPick.value = false },
            title = SettingsSlots.codePagePickTitle,
            text = {
                Column {
                    ThermalEscPosProfile.codePages.forEach { cp ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { pendingMark.value = cp.calibrateMark },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = pendingMark.value == cp.calibrateMark,
                                onClick = { pendingMark.value = cp.calibrateMark },
                            )
                            Text("${cp.calibrateMark} — ${cp.labelBg}")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        ThermalEscPosProfile.codePageByCalibrateMark(pendingMark.value)?.let { cp ->
                            updateSelected { it.copy(escPosCodePage = cp.id) }
                        }
                        showMarkPick.value = false
                    },
                    content = SettingsSlots.codePageSaveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showMarkPick.value = false }, content = SettingsSlots.codePageCancelLabel)
            },
        )
    }

    if (showAddPrinter.value) {
        // This state is remembered inside the if block, so it is dropped when the dialog closes
        // and each new add starts on Bluetooth with empty fields.
        val addType = remember { mutableStateOf("BLUETOOTH") }
        val printerName = remember { mutableStateOf("") }
        val printerAddress = remember { mutableStateOf("") }
        // As in the scanner dialog, the paired list is read again after a grant. The row content
        // receives the name and address holders that the confirm button reads.
        val paired = remember(btGranted.value) { pairedBluetoothDevices(context) }
        val printerItem = remember(paired) { PrinterItemContent(paired, printerName, printerAddress) }
        // Confirm is enabled only when the trimmed address is not blank. It creates an entry with
        // a random UUID and uses the address as the name when the name is empty, then adds the
        // entry, stores the list and selects it.
        AlertDialog(
            onDismissRequest = { showAddPrinter.value = false },
            title = SettingsSlots.addPrinterTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Changing the type clears the address, so an address chosen for one type
                        // is never saved under the other.
                        FilterChip(
                            selected = addType.value == "BLUETOOTH",
                            onClick = { addType.value = "BLUETOOTH"; printerAddress.value = "" },
                            label = SettingsSlots.bluetoothChipLabel,
                        )
                        FilterChip(
                            selected = addType.value == "LAN",
                            onClick = { addType.value = "LAN"; printerAddress.value = "" },
                            label = SettingsSlots.lanChipLabel,
                        )
                    }
                    if (addType.value == "BLUETOOTH") {
                        if (!btGranted.value) Button(onClick = requestBt, content = SettingsSlots.printerAllowBluetoothLabel)
                        if (paired.isEmpty()) {
                            Text("Няма сдвоени Bluetooth устройства.")
                        } else {
                            LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                                // Item keys come from PrinterKeyAt over paired, with a lambda that
                                // takes the second element of each pair, the device address, as
                                // the key.
                                items(
                                    count = paired.size,
                                    key = PrinterKeyAt({ (it as Pair<*, *>).second as Any }, paired),
                                    contentType = PrinterContentTypeAt(NullContentType, paired),
                                ) { index -> printerItem(this, index) }
                            }
                        }
                    }
                    // The name is optional, because confirm falls back to the address when it is
                    // left empty.
                    OutlinedTextField(
                        value = printerName.value,
                        onValueChange = { printerName.value = it },
                        label = SettingsSlots.printerNameLabel,
                        singleLine = true,
                    )
                    // Only LAN printers get a typed address, trimmed as it is typed. For Bluetooth
                    // the address field is not shown, and the address holder is the one given to
                    // the list rows.
                    if (addType.value == "LAN") {
                        OutlinedTextField(
                            value = printerAddress.value,
                            onValueChange = { printerAddress.value = it.trim() },
                            label = SettingsSlots.printerAddressLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val address = printerAddress.value.trim()
                        val entry = PrinterEntry(
                            id = UUID.randomUUID().toString(),
                            type = addType.value,
                            name = printerName.value.trim().ifEmpty { address },
                            address = address,
                        )
                        printers.add(entry)
                        persistPrinters(userPrefs, gson, printers)
                        // The new printer is the one the next print goes to.
                        select(entry.id)
                        showAddPrinter.value = false
                    },
                    enabled = printerAddress.value.isNotBlank(),
                    content = SettingsSlots.addPrinterConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showAddPrinter.value = false }, content = SettingsSlots.addPrinterCancelLabel)
            },
        )
    }
}

/** Архивът с diagnostic.txt и settings_export.json, споделен през FileProvider. */
@Composable
private fun DiagnosticSection() {
    // The current activity may be null or not a ComponentActivity. Then the button is disabled,
    // and onClick also returns before doing anything.
    val activity = LocalActivity.current as? ComponentActivity
    val scope = rememberCoroutineScope()
    val exporting = remember { mutableStateOf(false) }
    val exportError = remember { mutableStateOf<String?>(null) }
    SectionTitle("Диагностика")
    // exporting is set and the old error cleared before launch, so the label changes and repeated
    // taps are blocked while the archive is prepared.
    OutlinedButton(
        onClick = {
            val act = activity ?: return@OutlinedButton
            exporting.value = true
            exportError.value = null
            scope.launch { DiagnosticExportAction(act, exporting, exportError).run() }
        },
        enabled = activity != null && !exporting.value,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (exporting.value) "Подготовка на архива…" else "Изпрати диагностика") }
    // The error text is shown with a fixed prefix and stays until the next export clears it.
    exportError.value?.let { Text("Грешка при експорта: $it", color = MaterialTheme.colorScheme.error) }
}
