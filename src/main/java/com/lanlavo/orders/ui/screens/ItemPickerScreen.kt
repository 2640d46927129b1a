/*
 * Builds the goods picker shown while an order is being made, and holds the helpers it uses for
 * prices, search, the group tree and barcode lookup. ItemPickerScreen keeps the picker state in
 * remembered Compose state and derives on each recomposition which groups and items to show, in
 * priority order: the ambiguous barcode matches, then the search matches, then the open group.
 * Scans from the built-in, Bluetooth or camera scanner all pass through handleScan, which looks
 * the code up with findBarcodeHits and then adds the item, lists the candidates, opens the editor
 * or shows the no-match banner. Every add ends in the onItemSelected callback with the item,
 * quantity, price and discount.
 */
package com.lanlavo.orders.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.device.BluetoothSppBarcodeReader
import com.lanlavo.orders.scan.PortraitCaptureActivity
import com.lanlavo.orders.ui.components.BarcodeNoMatchOverlay
import com.lanlavo.orders.ui.components.QuantityResetAction
import com.lanlavo.orders.ui.components.barcodeNoMatchMessageText
import com.lanlavo.orders.ui.components.loadDescriptionImages
import com.lanlavo.orders.ui.components.performQuickAdd
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.addFavorite
import com.lanlavo.orders.ui.viewmodel.allowedMaxDiscountPercent
import com.lanlavo.orders.ui.viewmodel.findItemsByBarcode
import com.lanlavo.orders.ui.viewmodel.removeFavorite
import com.lanlavo.orders.util.BarcodeCatalogIndex
import com.lanlavo.orders.util.GoodsVisibilityFilter
import com.lanlavo.orders.util.ScannerPreferences
import com.lanlavo.orders.util.SearchFilterLockPreferences
import com.lanlavo.orders.util.StoreQuantityRules
import com.lanlavo.orders.util.playScanErrorBeep
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Цената на стоката за поръчката: последната цена към контрагента, иначе цената от ценовата група
 * (1–10), а без нея — цена 1.
 */
fun getItemPrice(priceGroup: Int, lastPrices: Map<Int, Double>, item: ItemDTO): Double {
    // A last price for the item wins over every price group, even when it is 0.0.
    lastPrices[item.id]?.let { return it }
    // Any group outside 2..10, such as 0 or 11, falls through to priceOut1.
    val groupPrice = when (priceGroup) {
        2 -> item.priceOut2
        3 -> item.priceOut3
        4 -> item.priceOut4
        5 -> item.priceOut5
        6 -> item.priceOut6
        7 -> item.priceOut7
        8 -> item.priceOut8
        9 -> item.priceOut9
        10 -> item.priceOut10
        else -> item.priceOut1
    }
    // For example, with group 3, no last price, priceOut3 null and priceOut1 12.5, the result is
    // 12.5; if priceOut1 is also null it is 0.0.
    return groupPrice ?: item.priceOut1 ?: 0.0
}

/**
 * Бързото добавяне (1 бр. с едно докосване) е за бройни стоки; тегловната стока (с маска за тегло
 * в баркода) се добавя с въведено или сканирано количество.
 */
fun isQuickAddActiveForItem(item: ItemDTO): Boolean =
    barcodeMaskTemplatesForItemInPriorityOrder(item).none { it.contains('w', ignoreCase = true) }

/** Търсене по част от името, кода или каталожния номер, без значение от регистъра. */
private fun itemMatchesSearch(item: ItemDTO, query: String): Boolean {
    // Locale.ROOT keeps lowercasing the same on every device locale. Null fields are skipped, and
    // a blank query would match every item with any non-null field, but callers only pass a
    // trimmed, non-empty query.
    val q = query.lowercase(Locale.ROOT)
    return listOf(item.name, item.code, item.catalog1, item.catalog2, item.catalog3)
        .any { it?.lowercase(Locale.ROOT)?.contains(q) == true }
}

/** Най-близката група над [group]: тази с най-дълъг код, който е начало на нейния. */
private fun parentGroupOf(group: GoodsGroupDTO, groups: List<GoodsGroupDTO>): GoodsGroupDTO? =
    groups
        .filter { it.id != group.id && it.code.length < group.code.length && group.code.startsWith(it.code) }
        .maxByOrNull { it.code.length }

/**
 * Стоките за сканиран код: първо по шаблоните на заредените стоки (точен баркод или маска), после
 * по точния баркод в Мениджъра.
 */
private suspend fun findBarcodeHits(viewModel: OrdersViewModel, items: List<ItemDTO>, code: String): List<ItemTemplateBarcodeMatch> {
    // The index is built from the given item list on every scan. A template or mask match here
    // makes the remote lookup unnecessary.
    val local = BarcodeCatalogIndex.forItems(items).findTemplateMatches(code)
    if (local.isNotEmpty()) return local
    // If the callback is not invoked, remote stays empty and the result is an empty list, which
    // handleScan treats as no match.
    var remote: List<ItemDTO> = emptyList()
    findItemsByBarcode(code, { remote = it }, viewModel)
    // A remote item keeps its template match if it has one. Otherwise it is paired with the raw
    // code and an empty parse, so its quantity is null and it is never added as a weight item.
    return remote.map { item ->
        val match = revisionTemplateBarcodeMatch(item, code)
        if (match != null) ItemTemplateBarcodeMatch(item, match.template, match.parsed)
        else ItemTemplateBarcodeMatch(item, code, RevisionParsedTemplateBarcode(null, null, null))
    }
}

/**
 * Избор на стоки за поръчката (в долния лист на новата поръчка): търсене, дърво на групите,
 * бързо добавяне, любими, описание и снимки, наличности и партиди, баркодове от вградения скенер
 * (клавиатура, край с Enter), Bluetooth скенер или камера. Всяка избрана стока отива в
 * [onItemSelected] (стока, количество, цена, % отстъпка).
 */
@Composable
fun ItemPickerScreen(
    viewModel: OrdersViewModel,
    onItemSelected: (ItemDTO, Double, Double, Double) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // collectAsState recomposes the whole picker on each newOrderState update, so everything
    // derived below is recomputed from the latest state.
    val state by viewModel.newOrderState.collectAsState()
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // These values survive recomposition but not the picker leaving the composition. Reopening
    // starts with an empty search, no open group and no selection.
    val searchQuery = remember { mutableStateOf("") }
    val groupStack = remember { mutableStateOf<List<GoodsGroupDTO>>(emptyList()) }
    val selectedItem = remember { mutableStateOf<ItemDTO?>(null) }
    val addedMessage = remember { mutableStateOf("") }
    val quantity = remember { mutableStateOf(TextFieldValue("")) }
    val price = remember { mutableStateOf("") }
    val lineDiscount = remember { mutableStateOf("") }
    val barcodeAmbiguousIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // The lock starts from the stored preference; PickerTopBar writes later changes back through
    // onLockChange.
    val searchFilterLocked = remember { mutableStateOf(SearchFilterLockPreferences.isLocked(context)) }
    val onlyAvailable = remember { mutableStateOf(false) }
    val showLots = remember { mutableStateOf(false) }
    val descriptionPanelItem = remember { mutableStateOf<ItemDTO?>(null) }
    val descriptionImageUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val descriptionImagesLoading = remember { mutableStateOf(false) }
    val noMatchMessage = remember { mutableStateOf<String?>(null) }
    val searchFocus = remember { FocusRequester() }

    // Mode and Bluetooth address are read once per picker opening. A preference changed while the
    // picker is open takes effect only the next time it is opened.
    val scannerMode = remember { ScannerPreferences.getMode(context) }
    val scannerPrefs = remember { ScannerPreferences.prefs(context) }
    val btAddress = remember { scannerPrefs.getString(ScannerPreferences.KEY_BT_ADDRESS, "").orEmpty() }
    // "Количество 1 по подразбиране": a scanned or tapped piece item goes in at once with 1.
    val defaultQtyOne = remember { scannerPrefs.getBoolean(ScannerPreferences.KEY_DEFAULT_QTY_ONE, false) }

    // These are recomputed only when their keys change, not on every state emission.
    val hiddenGroupIds = remember(state.itemGroups) { GoodsVisibilityFilter.hiddenGoodsGroupIds(state.itemGroups) }
    val visibleGroups = remember(state.itemGroups, hiddenGroupIds) { state.itemGroups.filter { it.id !in hiddenGroupIds } }
    val visibleItems = remember(state.items, state.itemGroups) { GoodsVisibilityFilter.visibleItems(state.items, state.itemGroups) }
    val maxLineDiscountPercent = viewModel.allowedMaxDiscountPercent(state)
    // The partner's price group comes first, then the location's, then group 1.
    val effectivePriceGroup = state.selectedPartner?.priceGroup ?: state.selectedLocation?.priceGroup ?: 1
    // The lots toggle is offered only when at least one item has store lots.
    val lotsSupported = state.storeLotsByItem.isNotEmpty()

    val query = searchQuery.value.trim()
    val currentGroup = groupStack.value.lastOrNull()
    val ambiguous = barcodeAmbiguousIds.value
    // Browsing means neither a search nor an ambiguous scan result is shown.
    val browsing = query.isEmpty() && ambiguous.isEmpty()
    // Groups are shown only while browsing: the roots, or the sub-groups of the open group.
    val childGroups =
        if (!browsing) emptyList()
        else visibleGroups.filter { parentGroupOf(it, visibleGroups)?.id == currentGroup?.id }
    // An open group lists its own items and those of all its sub-groups.
    val listItems = when {
        // Ambiguous scan results outrank the search text, which outranks the open group.
        ambiguous.isNotEmpty() -> visibleItems.filter { it.id in ambiguous }
        query.isNotEmpty() -> visibleItems.filter { itemMatchesSearch(it, query) }
        currentGroup != null -> {
            // Sub-groups are found by code prefix. With group "01" open, groups "0102" and
            // "010203" are included, and so are their items.
            val ids = visibleGroups.filter { it.code.startsWith(currentGroup.code) }.map { it.id }.toSet() + currentGroup.id
            visibleItems.filter { it.groupId in ids }
        }
        else -> emptyList()
    }.let { list ->
        if (!onlyAvailable.value) list
        else list.filter { (state.storeItems[it.id] ?: 0.0).let { q -> StoreQuantityRules.isMeaningful(q) && q > 0.0 } }
    }

    // The lambda is created once per viewModel. It therefore reads newOrderState.value at call
    // time rather than the captured state, which would be stale by then.
    val onAddFavorite = remember(viewModel) {
        { item: ItemDTO, onResult: (Boolean, String) -> Unit ->
            if (viewModel.newOrderState.value.partnerItemMarkers[item.id] == OperationType.FAVORITE) {
                viewModel.removeFavorite(item, onResult)
            } else {
                viewModel.addFavorite(item, onResult)
            }
        }
    }
    // The row content is rebuilt on each recomposition with the current lists and state holders,
    // and each LazyColumn item row invokes it.
    val itemContent = ItemPickerItemContent(
        listItems, state.selectedRows, state.partnerItemMarkers, defaultQtyOne, maxLineDiscountPercent,
        onItemSelected, lotsSupported, state.storeLotsByItem, state.showAvailableQuantities, state.storeItems,
        onAddFavorite, effectivePriceGroup, state.lastPrices, selectedItem, addedMessage, quantity, price,
        lineDiscount, barcodeAmbiguousIds, searchFilterLocked, searchQuery, onlyAvailable, showLots,
        descriptionPanelItem
    )

    // One scanned code: a weight barcode adds its item with the weight, an exact one adds 1 (with
    // "Количество 1 по подразбиране") or opens the item for a quantity; several items are listed to
    // choose from; nothing found shows the banner and beeps.
    fun handleScan(raw: String) {
        // An empty code after normalization, such as Enter pressed on an empty field, is ignored.
        val code = normalizeBarcodeScanInput(raw)
        if (code.isEmpty()) return
        // The previous banner is cleared before the lookup, so a stale no-match message never
        // stays next to a new result.
        noMatchMessage.value = null
        // The lookup runs in a coroutine, so a remote barcode query does not block the UI.
        scope.launch {
            val hits = findBarcodeHits(viewModel, visibleItems, code)
            // singleOrNull is null both for no hits and for several. No hits is checked first, so
            // hit == null below means two or more.
            val hit = hits.singleOrNull()
            when {
                hits.isEmpty() -> {
                    noMatchMessage.value = barcodeNoMatchMessageText(code)
                    playScanErrorBeep(context)
                }
                hit == null -> {
                    // The candidate ids take over the list through the ambiguous branch of
                    // listItems, and any open editor is closed.
                    barcodeAmbiguousIds.value = hits.map { it.item.id }.toSet()
                    selectedItem.value = null
                }
                else -> {
                    val itemPrice = getItemPrice(effectivePriceGroup, state.lastPrices, hit.item)
                    // Only a mask match that parsed a quantity carries a weight; exact barcode
                    // matches give null.
                    val weight = hit.parsed.quantity
                    when {
                        weight != null -> {
                            // A weight item is added directly with the parsed quantity and a 0 %
                            // discount, without opening the editor.
                            onItemSelected(hit.item, weight, itemPrice, 0.0)
                            addedMessage.value = "Добавено: ${hit.item.name}"
                            // This clears a candidate list left by an earlier scan, so the view
                            // returns to the search or group.
                            barcodeAmbiguousIds.value = emptySet()
                        }
                        // Quick add applies only when default quantity 1 is on and the item has no
                        // weight template.
                        defaultQtyOne && isQuickAddActiveForItem(hit.item) -> performQuickAdd(
                            maxLineDiscountPercent, onItemSelected, addedMessage, selectedItem, quantity, price,
                            lineDiscount, barcodeAmbiguousIds, searchFilterLocked, searchQuery, hit.item, itemPrice
                        )
                        else -> QuantityResetAction(hit.item, itemPrice, selectedItem, price, quantity, lineDiscount)()
                    }
                }
            }
        }
    }
    // The Bluetooth and camera callbacks are created once. They call through onScan so they always
    // reach the newest handleScan, with its current items, prices and flags.
    val onScan = rememberUpdatedState(::handleScan)

    // Bluetooth scanner: read while the picker is open, stopped when it closes.
    DisposableEffect(scannerMode, btAddress) {
        // Without a stored address no reader is started, even in Bluetooth mode.
        if (scannerMode == ScannerPreferences.MODE_BLUETOOTH && btAddress.isNotBlank()) {
            val btReader = BluetoothSppBarcodeReader(context.applicationContext)
            btReader.start(
                btAddress,
                onBarcode = { code -> onScan.value(code) },
                onError = { msg -> addedMessage.value = "Bluetooth скенер: $msg" }
            )
            BluetoothReaderDisposable(btReader)
        } else {
            // DisposableEffect must return a disposable result, so the non-Bluetooth branch
            // returns one as well.
            NoOpDisposable()
        }
    }
    // ZXing gives null contents when the camera scan is cancelled, so nothing is scanned then.
    val cameraLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { onScan.value(it) }
    }
    // Built-in scanner: it types into the focused search field; the soft keyboard stays hidden.
    LaunchedEffect(scannerMode) {
        if (scannerMode == ScannerPreferences.MODE_BUILTIN) {
            // requestFocus throws if the requester is not yet attached to the field; runCatching
            // keeps that from cancelling the effect before the keyboard is hidden.
            runCatching { searchFocus.requestFocus() }
            keyboardController?.hide()
        }
    }
    val descriptionItem = descriptionPanelItem.value
    // Choosing another item restarts the effect and cancels the previous image load. Closing the
    // panel loads nothing and leaves the old URLs in place.
    LaunchedEffect(descriptionItem) {
        if (descriptionItem != null) loadDescriptionImages(descriptionItem, descriptionImageUrls, descriptionImagesLoading)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        PickerTopBar(
            onClose = onClose,
            onlyAvailable = onlyAvailable,
            showLots = showLots,
            lotsSupported = lotsSupported,
            searchFilterLocked = searchFilterLocked,
            onLockChange = { SearchFilterLockPreferences.setLocked(context, it) }
        )
        // Typing clears any candidate list and banner, since ambiguous ids would otherwise hide
        // the search results.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = {
                searchQuery.value = it
                barcodeAmbiguousIds.value = emptySet()
                noMatchMessage.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocus)
                .onPreviewKeyEvent { event ->
                    // The built-in scanner ends each code with Enter.
                    val enter = event.key == Key.Enter || event.key == Key.NumPadEnter
                    // Only Enter in built-in mode is intercepted; other keys and modes reach the
                    // field normally.
                    if (scannerMode != ScannerPreferences.MODE_BUILTIN || !enter) return@onPreviewKeyEvent false
                    // Both key-down and key-up are consumed, but only key-down scans, so one Enter
                    // press scans once and never reaches the field.
                    if (event.type == KeyEventType.KeyDown) {
                        // The code is read before the field is cleared, so the next scan starts
                        // from an empty field.
                        val code = searchQuery.value
                        searchQuery.value = ""
                        handleScan(code)
                    }
                    true
                },
            label = ItemPickerSlots.searchLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                if (scannerMode == ScannerPreferences.MODE_BUILTIN) {
                    // Some scanners send the IME search action instead of a key event, and this
                    // handles them the same way.
                    val code = searchQuery.value
                    searchQuery.value = ""
                    handleScan(code)
                } else {
                    // Outside built-in mode the list already filters as the user types, so Search
                    // only hides the keyboard.
                    keyboardController?.hide()
                }
            }),
            trailingIcon = {
                Row {
                    if (searchQuery.value.isNotEmpty()) {
                        IconButton(onClick = { searchQuery.value = "" }, content = ItemPickerSlots.clearSearchIcon)
                    }
                    // The camera button appears only in camera mode; other modes scan without it.
                    if (scannerMode == ScannerPreferences.MODE_CAMERA) {
                        IconButton(
                            onClick = {
                                cameraLauncher.launch(
                                    ScanOptions()
                                        .setCaptureActivity(PortraitCaptureActivity::class.java)
                                        .setOrientationLocked(true)
                                        .setBeepEnabled(true)
                                        .setPrompt("Насочете камерата към баркода")
                                )
                            },
                            content = ItemPickerSlots.scanBarcodeIcon
                        )
                    }
                }
            }
        )
        BarcodeNoMatchOverlay(
            message = noMatchMessage.value,
            onDismiss = { noMatchMessage.value = null },
            modifier = Modifier.padding(top = 4.dp)
        )
        // The message stays until another add or an error replaces it.
        if (addedMessage.value.isNotEmpty()) {
            Text(
                text = addedMessage.value,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 2.dp)
            )
        }
        // The candidate prompt takes the place of the group breadcrumb while candidates are shown.
        if (ambiguous.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Няколко стоки с този баркод – изберете една",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { barcodeAmbiguousIds.value = emptySet() }, content = ItemPickerSlots.clearAmbiguousLabel)
            }
        } else if (browsing && currentGroup != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = {
                        groupStack.value = groupStack.value.dropLast(1)
                        selectedItem.value = null
                    },
                    content = ItemPickerSlots.groupBackIcon
                )
                Text(
                    text = groupStack.value.joinToString(" / ") { it.name },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (descriptionItem != null) {
            DescriptionPanel(
                item = descriptionItem,
                imageUrls = descriptionImageUrls.value,
                imagesLoading = descriptionImagesLoading.value,
                onClose = { descriptionPanelItem.value = null }
            )
        }
        // weight(1f) gives the list the remaining height, so the editor below stays on screen.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Group keys get a "g" prefix, while item keys are their ids, so the two kinds of rows
            // never share a key.
            items(
                count = childGroups.size,
                key = ItemKeyAt({ "g${(it as GoodsGroupDTO).id}" }, childGroups),
                contentType = ItemContentTypeAt({ "group" }, childGroups)
            ) { index ->
                GroupItem(index, childGroups, state.itemGroups, visibleItems, groupStack, searchQuery, selectedItem)
            }
            // The divider separates sub-groups from items only when both are shown.
            if (childGroups.isNotEmpty() && listItems.isNotEmpty()) {
                item(content = ItemPickerSlots.groupsItemsDivider)
            }
            // At the root with no search, listItems is always empty, so this prompt shows under
            // the root groups.
            if (browsing && currentGroup == null && listItems.isEmpty()) {
                item(content = ItemPickerSlots.chooseGroupPlaceholder)
            } else if (listItems.isEmpty() && childGroups.isEmpty()) {
                item(content = ItemPickerSlots.noItemsPlaceholder)
            }
            // Keys by item id keep each row's state attached to its item when filtering reorders
            // the list.
            items(
                count = listItems.size,
                key = ItemKeyAt({ (it as ItemDTO).id }, listItems),
                contentType = ItemContentTypeAt({ "item" }, listItems)
            ) { index ->
                itemContent(this, index)
            }
        }
        // The editor shows while an item is selected, and its price is recomputed from the current
        // price group and last prices on every recomposition.
        selectedItem.value?.let { item ->
            val itemPrice = getItemPrice(effectivePriceGroup, state.lastPrices, item)
            // The discount field is offered only when the allowed maximum is above 0 %.
            SelectedItemEditor(
                item = item,
                quantity = quantity,
                price = price,
                lineDiscount = lineDiscount,
                allowEditPrice = state.allowEditSalePrice,
                allowDiscount = maxLineDiscountPercent > 0.0,
                onAdd = {
                    performQuickAdd(
                        maxLineDiscountPercent, onItemSelected, addedMessage, selectedItem, quantity, price,
                        lineDiscount, barcodeAmbiguousIds, searchFilterLocked, searchQuery, item, itemPrice
                    )
                },
                onDismiss = { selectedItem.value = null }
            )
        }
    }
}

