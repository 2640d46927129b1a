package com.lanlavo.orders.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.model.lineNetTotal
import com.lanlavo.orders.data.model.storedDiscountInfoLabel
import com.lanlavo.orders.data.model.storedDiscountPercent
import com.lanlavo.orders.data.network.RetrofitClient
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.loadSaleDocumentLines
import com.lanlavo.orders.ui.viewmodel.refreshOrderDocument
import com.lanlavo.orders.ui.viewmodel.repeatOrderFromDocument
import com.lanlavo.orders.ui.viewmodel.reprintOrderReceipt
import com.lanlavo.orders.util.AppUserPreferences
import com.lanlavo.orders.util.OrderSaleMatchLevel
import com.lanlavo.orders.util.QtyMatchMarkers
import com.lanlavo.orders.util.QtyMatchStatusIcon
import com.lanlavo.orders.util.QtyMatchTick
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Kept as top-level vals so each slot lambda is a single stable instance across recompositions.
 * RowScope receivers fit Button content slots.
 */
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }

private val optionsButtonLabel: @Composable RowScope.() -> Unit = { Text("Опции") }

private val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Затвори") }

/**
 * No RowScope receiver, so it fits plain composable slots such as a title.
 */
private val optionsTitle: @Composable () -> Unit = { Text("Опции") }

private val repeatOrderButtonLabel: @Composable RowScope.() -> Unit = { Text("Повтори поръчката") }

private val reprintButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторен печат") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    navController: NavController,
    documentNumber: Int,
    viewModel: OrdersViewModel = viewModel()
) {
    val context = LocalContext.current
    // VAT mode and object id come from "app_settings", and the print flag from AppUserPreferences.
    // The object id is -1 when unset.
    val sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val prefs = AppUserPreferences.prefs(context)
    val printOrderEnabled = prefs.getBoolean("print_order_enabled", false)
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val state by viewModel.ordersState.collectAsState()
    // Rows are sorted by id so that numbering, firstOp and the per-line note list all follow the
    // same order. Before the document reaches the state the list is empty, and the header shows
    // "-".
    val documentRows = (state.groupedOrders[documentNumber] ?: emptyList()).sortedBy { it.id }
    val firstOp = documentRows.firstOrNull()

    // With no first row, both flags are false and the title uses onSurface.
    val isTransformed = firstOp?.orderTransformed == 1
    val isSrcDoc = firstOp?.srcDocId == 1

    val vatIncluded = sharedPref.getBoolean("vat_included", true)

    val baseColor = when {
        isTransformed -> MaterialTheme.colorScheme.error
        isSrcDoc -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }

    val totalSum = documentRows.sumOf { it.lineNetTotal() }
    // When prices include VAT, the VAT total is 0 and the grand total equals the net sum.
    // Otherwise each line's VAT uses its own rate, clamped to 0..100, with a missing rate counting
    // as 0. For example, net 50.00 at 20 gives 10.00 VAT and 60.00 in total.
    val totalVat = if (vatIncluded) 0.0 else {
        documentRows.sumOf { op ->
            val pct = (op.vatRate ?: 0.0).coerceIn(0.0, 100.0)
            op.lineNetTotal() * (pct / 100.0)
        }
    }
    val grandTotal = totalSum + totalVat
    val noteLayout = resolveOrderDetailNotes(documentRows)

    // Keyed by documentNumber, so rule names from the previous document are dropped when another
    // one opens.
    val appliedRuleNames = remember(documentNumber) { mutableStateOf<List<String>>(emptyList()) }

    val infoDialogOpen = remember { mutableStateOf(false) }
    val objectId = sharedPref.getInt("object_id", -1)
    val orderMatch = state.orderSaleMatches[documentNumber]
    // Rows without an itemId are left out of the order's good set.
    val orderGoodIds = remember(documentRows) {
        documentRows.mapNotNull { it.itemId }.toSet()
    }
    // These are goods that appear in the matched sale but have no row in the order. The 1e-9 floor
    // leaves out zero and negative sold quantities. There are none when there is no match or the
    // match level is NoSale.
    val saleOnlyGoodIds = remember(orderMatch, orderGoodIds) {
        if (orderMatch == null || orderMatch.matchLevel == OrderSaleMatchLevel.NoSale) {
            emptySet()
        } else {
            orderMatch.saleQtyByGood.filter { (gid, q) -> gid !in orderGoodIds && q > 1e-9 }.keys
        }
    }
    val matchedSaleId = orderMatch?.saleDocumentNumber
    // Keyed by the sale id, so lines from a previously matched sale are not shown for a new match.
    val saleDocumentLines = remember(matchedSaleId, documentNumber) { mutableStateOf<List<OperationDTO>>(emptyList()) }
    // Sale lines are fetched only for a positive sale id when at least one sale-only good exists;
    // otherwise the list is cleared. The keys include the set, so the effect reruns when the match
    // changes.
    LaunchedEffect(documentNumber, matchedSaleId, saleOnlyGoodIds) {
        val sid = orderMatch?.saleDocumentNumber
        if (sid != null && sid > 0 && saleOnlyGoodIds.isNotEmpty()) {
            viewModel.loadSaleDocumentLines(sid) { lines ->
                saleDocumentLines.value = lines
            }
        } else {
            saleDocumentLines.value = emptyList()
        }
    }
    val saleOnlyDetailLines = remember(saleOnlyGoodIds, saleDocumentLines.value, orderMatch) {
        buildSaleOnlyDetailLines(saleOnlyGoodIds, saleDocumentLines.value, orderMatch?.saleQtyByGood ?: emptyMap())
    }

    LaunchedEffect(documentNumber) {
        viewModel.refreshOrderDocument(context, documentNumber)
    }
    LaunchedEffect(documentNumber) {
        appliedRuleNames.value = try {
            // Both a failed response and any thrown error produce an empty list, which hides the
            // rules row. Names are trimmed, blanks dropped and duplicates removed in first-seen
            // order.
            val response = RetrofitClient.getApiService().getAppliedRulesForDocument(OperationType.ORDER, documentNumber)
            if (!response.isSuccessful) emptyList() else {
                response.body().orEmpty().map { it.name.trim() }.filter { it.isNotEmpty() }.distinct()
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Поръчка #$documentNumber", color = baseColor) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = backIcon)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Информация",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            OutlinedButton(
                                onClick = { infoDialogOpen.value = true },
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                content = optionsButtonLabel
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // The first 10 characters are the yyyy-MM-dd part of the date.
                        val dateValue = firstOp?.date?.take(10) ?: "-"
                        InfoRow("Дата (доставка)", dateValue)
                        // 'T' becomes a space and the value is cut to "yyyy-MM-dd HH:mm:ss". A
                        // blank value hides the row.
                        val recordedRt = firstOp?.userRealTime
                            ?.replace('T', ' ')
                            ?.take(19)
                            ?.takeIf { it.isNotBlank() }
                        if (recordedRt != null) {
                            InfoRow("Запис (UserRealTime)", recordedRt)
                        }
                        InfoRow("Партньор", firstOp?.partnerName ?: "-")
                        InfoRow("Обект", firstOp?.objectName ?: "-")

                        if (appliedRuleNames.value.isNotEmpty()) {
                            InfoRow("Ценови правила", appliedRuleNames.value.joinToString(", "))
                        }

                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        if (vatIncluded) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Общо:", fontWeight = FontWeight.Bold)
                                // This uses the device's default locale, so the decimal separator
                                // can differ from the row lines, which force Locale.US.
                                Text(
                                    String.format("%.2f", totalSum),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Сума без ДДС:")
                                Text(String.format("%.2f", totalSum))
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("ДДС:")
                                Text(String.format("%.2f", totalVat))
                            }
                            HorizontalDivider(Modifier.padding(vertical = 6.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Общо:", fontWeight = FontWeight.Bold)
                                Text(
                                    String.format("%.2f", grandTotal),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        noteLayout.documentNote?.let { doc ->
                            HorizontalDivider(Modifier.padding(top = 12.dp, bottom = 8.dp))
                            Text(
                                "Забележка",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                doc,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            }

            item {
                Text(
                    "Артикули (${documentRows.size + saleOnlyDetailLines.size})",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }

            itemsIndexed(documentRows) { index, row ->
                val tick = orderMatch?.let { m ->
                    row.itemId?.let { itemId -> QtyMatchMarkers.tickForGood(itemId, m.saleQtyByGood, m.orderQtyByGood) }
                } ?: QtyMatchTick.None
                val rowQty = row.quantity ?: 0.0
                // soldQty is null when there is no match or the good sold about zero; that hides
                // the "Продадено" line.
                val soldQty = orderMatch?.saleQtyByGood?.get(row.itemId)?.takeIf { it > 1e-9 }
                // Line notes apply only to rows with quantity above 0.0001, the same threshold
                // resolveOrderDetailNotes uses. A note equal to the document note is hidden so it
                // is not shown twice.
                val lineNote = if (rowQty > 0.0001) {
                    lineNoteFromOperation(row)?.takeIf {
                        !it.equals(noteLayout.documentNote, ignoreCase = true)
                    }
                } else {
                    null
                }
                RowItem(
                    index = index + 1,
                    row = row,
                    matchTick = tick,
                    soldQty = soldQty,
                    lineNote = lineNote
                )
            }

            // The key is prefixed per good; goods come from a set, so keys are unique. Numbering
            // continues after the order rows.
            itemsIndexed(
                saleOnlyDetailLines,
                key = { _, line -> "sale_only_${line.goodId}" }
            ) { idx, line ->
                RowItem(
                    index = documentRows.size + idx + 1,
                    row = OperationDTO(
                        id = 0, operationType = OperationType.SALE, documentNumber = matchedSaleId ?: 0, date = null, partnerId = null,
                        partnerName = null, objectId = null, objectName = null, note = null,
                        itemId = line.goodId,
                        itemName = line.itemName,
                        itemCode = line.itemCode,
                        quantity = line.soldQty,
                        priceOut = line.priceOut,
                        measure1 = line.measure1
                    ),
                    matchTick = QtyMatchTick.None,
                    soldQty = orderMatch?.saleQtyByGood?.get(line.goodId),
                    saleOnlyExtra = true
                )
            }
        }
    }

    if (infoDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { infoDialogOpen.value = false },
            confirmButton = {
                TextButton(onClick = { infoDialogOpen.value = false }, content = closeButtonLabel)
            },
            title = optionsTitle,
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = {
                            infoDialogOpen.value = false
                            viewModel.repeatOrderFromDocument(context, documentRows, objectId) { success, message ->
                                scope.launch { snackbarHostState.showSnackbar(message) }
                                if (success) {
                                    navController.navigate("new_order") {
                                        popUpTo("order_detail/$documentNumber") { inclusive = true }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = repeatOrderButtonLabel
                    )
                    if (printOrderEnabled) {
                        OutlinedButton(
                            onClick = {
                                infoDialogOpen.value = false
                                scope.launch { snackbarHostState.currentSnackbarData?.dismiss() }
                                val printedAt = parseOrderDetailPrintedAt(firstOp?.userRealTime, firstOp?.date)
                                viewModel.reprintOrderReceipt(
                                    context,
                                    documentNumber,
                                    documentRows,
                                    firstOp?.partnerName,
                                    printedAt
                                ) { msg ->
                                    scope.launch { msg?.let { snackbarHostState.showSnackbar(it) } }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = reprintButtonLabel
                        )
                    }
                }
            }
        )
    }
}

@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed label width keeps the values lined up across rows.
        Text(label, modifier = Modifier.width(100.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun RowItem(
    index: Int,
    row: OperationDTO,
    matchTick: QtyMatchTick = QtyMatchTick.None,
    /** При подравняване с продажба: количество продадено по артикула (поръчано остава по row). */
    soldQty: Double? = null,
    /** Бележка върху реда (само при различни бележки по редове). */
    lineNote: String? = null,
    /** Ред само от продажбен документ (артикул без позиция в поръчка) — визуално различен фон. */
    saleOnlyExtra: Boolean = false
) {
    val colorScheme = MaterialTheme.colorScheme
    val cardColor = if (saleOnlyExtra) {
        // Background luminance above 0.5 counts as a light theme, which gets the stronger tint.
        val isLight = colorScheme.background.luminance() > 0.5f
        if (isLight) {
            colorScheme.tertiaryContainer.copy(alpha = 0.55f)
        } else {
            colorScheme.tertiaryContainer.copy(alpha = 0.40f)
        }
    } else {
        colorScheme.surfaceVariant
    }

    // Sale-only rows show 0 ordered, because nothing was ordered; the sold amount appears on its
    // own "Продадено" line.
    val qty = if (saleOnlyExtra) 0.0 else (row.quantity ?: 0.0)
    val price = row.priceOut ?: 0.0
    val net = row.lineNetTotal()
    val discountInfo = if (saleOnlyExtra) null else row.storedDiscountInfoLabel()
    // A row counts as discounted above 0.01 percent. A discounted row shows "---" instead of the
    // total and gives its discount label below.
    val hasDiscount = !saleOnlyExtra && row.storedDiscountPercent() > 0.01
    // A blank or missing measure is shown as "бр.".
    val measure = (row.measure1?.trim()?.takeIf { it.isNotEmpty() }) ?: "бр."

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.width(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "$index.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val codePart = row.itemCode?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                Text(
                    "${row.itemName ?: "-"}$codePart",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.fillMaxWidth()
                )
                val qtyColor = if (saleOnlyExtra) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                val qtyLine = if (hasDiscount) {
                    // Locale.US forces a dot as the decimal separator, with quantity to 3 places
                    // and money to 2. For example, quantity 2.5, price 3.4 and net 8.5 read "2.500
                    // бр. х 3.40 = 8.50".
                    String.format(Locale.US, "%.3f", qty) + " $measure х ${String.format(Locale.US, "%.2f", price)} = ---"
                } else {
                    String.format(Locale.US, "%.3f", qty) + " $measure х ${String.format(Locale.US, "%.2f", price)} = ${String.format(Locale.US, "%.2f", net)}"
                }
                Text(
                    qtyLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = qtyColor,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
                if (soldQty != null) {
                    Text(
                        text = "Продадено : ${String.format(Locale.US, "%.3f", soldQty)}",
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp)
                    )
                }
                if (lineNote != null) {
                    Text(
                        text = lineNote,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp)
                    )
                }
                if (discountInfo != null) {
                    Text(
                        text = discountInfo,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            QtyMatchStatusIcon(matchTick, Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Редове за артикули, продадени без позиция в поръчката: количество от `saleQtyByGood`
 * (или сума от продажбените редове) и средна нетна цена от продажбения документ.
 */
private fun buildSaleOnlyDetailLines(
    saleOnlyGoodIds: Set<Int>,
    saleLines: List<OperationDTO>,
    saleQtyByGood: Map<Int, Double>
): List<SaleOnlyDetailLine> {
    if (saleOnlyGoodIds.isEmpty()) return emptyList()
    // Sale lines without an itemId are grouped under 0.
    val byGood = saleLines.groupBy { it.itemId ?: 0 }
    return saleOnlyGoodIds
        .map { gid ->
            val lines = byGood[gid] ?: emptyList()
            val aggregated = saleQtyByGood[gid]
            // The aggregated quantity from the match map wins. The sum of the sale lines'
            // quantities is used only when the good is missing from the map.
            val qty = aggregated ?: lines.sumOf { it.quantity ?: 0.0 }
            val ref = lines.firstOrNull()
            // The average is total net over total quantity, both taken as absolute values so that
            // negative (return) lines add to the totals instead of cancelling them. For example,
            // lines of 2 pcs with net 10.00 and 3 pcs with net 18.00 give 28.00 / 5 = 5.60. If the
            // quantities sum to about zero, the first line's priceOut is used instead; with no
            // sale lines the price is 0.0.
            val avgPrice = if (lines.isNotEmpty()) {
                val sumQ = lines.sumOf { abs(it.quantity ?: 0.0) }
                val sumNet = lines.sumOf { abs(it.lineNetTotal()) }
                if (sumQ > 1e-9) sumNet / sumQ else ref?.priceOut ?: 0.0
            } else {
                0.0
            }
            SaleOnlyDetailLine(
                gid,
                ref?.itemName ?: "#$gid",
                ref?.itemCode,
                ref?.measure1,
                avgPrice,
                qty
            )
        }
        .sortedBy { it.itemName?.lowercase(Locale.ROOT) ?: "" }
}

private fun lineNoteFromOperation(op: OperationDTO): String? = op.note?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Ако всички редове с количество имат бележка и един текст (без значение от регистъра) е най-чест еднозначно —
 * той става бележка на документа; останалите различни бележки остават по редовете.
 */
private fun resolveOrderDetailNotes(rows: List<OperationDTO>): OrderDetailNoteLayout {
    if (rows.isEmpty()) return OrderDetailNoteLayout(null, emptyList())
    val sorted = rows.sortedBy { it.id }
    val withQty = sorted.filter { (it.quantity ?: 0.0) > 0.0001 }
    if (withQty.isEmpty()) {
        return OrderDetailNoteLayout(null, sorted.map { null })
    }
    val notes = withQty.map { lineNoteFromOperation(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }
    // A document note is chosen only when every row with quantity has a note. Notes are grouped
    // case-insensitively and the largest group must be the only one of its size. For example, "A",
    // "a", "B" give "A", keeping the spelling of the first row by id. "A", "B" tie, so there is no
    // document note.
    val commonTop: String? = if (notes.all { it != null }) {
        val notNull = notes.filterNotNull()
        val groups = notNull.groupBy { it.lowercase(Locale.ROOT) }
        val maxCount = groups.values.maxOfOrNull { it.size } ?: 0
        val top = groups.filter { it.value.size == maxCount }
        if (top.size == 1) top.values.first().first() else null
    } else {
        null
    }
    // One entry per row in id order, so entry i matches documentRows[i]. Rows with quantity ≤
    // 0.0001 get null, and a note equal to the document note (ignoring case) is dropped from its
    // line.
    val perLine = sorted.map { op ->
        val q = op.quantity ?: 0.0
        if (q <= 0.0001) return@map null
        lineNoteFromOperation(op)?.trim()?.takeIf { it.isNotEmpty() }
            ?.takeIf { commonTop == null || !it.equals(commonTop, ignoreCase = true) }
    }
    return OrderDetailNoteLayout(commonTop, perLine)
}

private fun parseOrderDetailPrintedAt(userRealTime: String?, dateFallback: String?): LocalDateTime? {
    val u = userRealTime?.trim().orEmpty()
    // userRealTime needs at least 19 characters. "yyyy-MM-dd HH:mm:ss" becomes ISO
    // "yyyy-MM-ddTHH:mm:ss" for LocalDateTime.parse. Any fractional part or offset is cut off. The
    // return inside runCatching leaves the function on success; a parse failure falls through to
    // the date.
    if (u.length >= 19) {
        val normalized = u.take(19).replace(' ', 'T')
        runCatching { return LocalDateTime.parse(normalized) }
    }
    val d = dateFallback?.trim().orEmpty().take(10)
    // This fallback takes the date part only and fixes the time at 12:00. The result is null when
    // neither value parses.
    if (d.length == 10) {
        runCatching { return LocalDateTime.parse("${d}T12:00:00") }
    }
    return null
}
