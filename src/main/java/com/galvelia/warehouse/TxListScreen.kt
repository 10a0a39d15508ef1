/*
 * Shows a searchable, sortable list of one kind of warehouse transaction, with a date range and
 * three dropdown filters. The date range and the product, source and target filters are sent to
 * the server, and the rows come back from the kind's `data.php` endpoint. The free-text search and
 * the sort order run locally on those rows. Filter inputs live in saveable state. Fetched rows,
 * the dropdown catalog and error texts live in plain remembered state. The `refresh` counter
 * restarts both the list load and the catalog load, and an expired session is passed to
 * `onExpired`.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

/**
 * Entry composable for the list. `onOpen` gets a display label and a detail route, and `onExpired`
 * is forwarded to `txHandleError` by both loads.
 */
@Composable
internal fun TxListScreen(
    api: Api,
    kind: TxKind,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    // Captured once, so the default range and the dialog's reference day do not move on
    // recomposition. If today is day 17 of a month, `start` defaults to day 1 of that same month.
    val today = remember { LocalDate.now() }
    // Dates are kept as strings so they survive saving. An empty string is written when the dialog
    // returns no date for that end.
    var start by rememberSaveable { mutableStateOf(today.withDayOfMonth(1).toString()) }
    var end by rememberSaveable { mutableStateOf(today.toString()) }
    var query by rememberSaveable { mutableStateOf("") }
    var product by rememberSaveable { mutableStateOf("") }
    var source by rememberSaveable { mutableStateOf("") }
    var target by rememberSaveable { mutableStateOf("") }
    var expanded by rememberSaveable { mutableStateOf(false) }
    var newestFirst by rememberSaveable { mutableStateOf(true) }
    // Key of both `LaunchedEffect`s. Incrementing it from the page's refresh action reloads both
    // the rows and the catalog.
    var refresh by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows loading, not the empty-state text, before the fetch
    // effect runs.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var filterError by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var catalog by remember { mutableStateOf<TxCatalog?>(null) }
    // Rebuilt only when a date or dropdown value changes. The new instance changes the effect key
    // below and triggers a refetch. `query` and `newestFirst` are left out, so typing or
    // re-sorting never calls the server.
    val filters = remember(start, end, product, source, target) {
        TxFilters(
            txParseDate(start),
            txParseDate(end),
            product,
            source,
            target
        )
    }
    var rangeOpen by remember { mutableStateOf(false) }

    // Any key change cancels the running fetch and starts a new one. Rows are cleared first so
    // results from the old filters are never shown under the new ones.
    LaunchedEffect(api, kind, filters, refresh) {
        busy = true
        error = ""
        rows = emptyList()
        try {
            rows = objects(
                api.nativePost(kind.folder + "/data.php", filters.payload(kind)).getJSONArray("data")
            )
        } catch (e: Exception) {
            // Failures are passed to `txHandleError` together with `onExpired` and a setter that
            // stores the message for the inline error.
            txHandleError(e, onExpired) { error = it }
        } finally {
            // Runs on success and on failure alike, so the busy indicator is always cleared.
            busy = false
        }
    }

    // 下拉候选的字典与列表共用刷新计数；加载失败只影响下拉候选。
    LaunchedEffect(api, refresh) {
        // The error is cleared before each attempt. `catalog` is only assigned on success, so a
        // failed reload keeps the previous dictionary and options.
        filterError = ""
        try {
            catalog = txCatalog(api)
        } catch (error: Exception) {
            txHandleError(error, onExpired) { filterError = it }
        }
    }

    // `catalog` is a key because the product name used for matching is resolved through it. A
    // blank or whitespace-only query keeps every row. Otherwise a row stays if any listed field
    // contains the trimmed query, ignoring case.
    val visible = remember(rows, query, kind, catalog, newestFirst) {
        val normalized = query.trim()
        val filtered = rows.filter { row ->
            normalized.isEmpty() || sequenceOf(
                fieldText(row, "id"), fieldText(row, "product_code"),
                txProductName(row, catalog),
                fieldText(row, kind.sourceNameKey), fieldText(row, "target_warehouse_name"),
                fieldText(row, "delivery_type"), fieldText(row, "date"), fieldText(row, "note"),
                txOperator(row)
            ).any { it.contains(normalized, ignoreCase = true) }
        }
        // Orders rows by date text, then by numeric id within a date. Ids 7 and 12 on the same
        // date sort 7, 12 ascending and 12, 7 when newest first. Comparing them as text would put
        // "12" before "7".
        val chronological = compareBy<JSONObject> { row ->
            fieldText(row, "date")
        }.thenBy { row ->
            row.optLong("id")
        }
        filtered.sortedWith(
            if (newestFirst) chronological.reversed() else chronological
        )
    }
    val activeFilters = listOf(product, source, target).count { it.isNotEmpty() }
    // The exporter is given `visible`, so an export follows the current search and sort, not the
    // full fetched list.
    val openExport = rememberTxExporter(kind, visible, catalog)

    // `first` holds the product choices and `second` the warehouse choices. The warehouse list is
    // shared by the source and target fields. Both lists stay empty until the catalog loads.
    val options = remember(catalog) {
        catalog?.let { txProductOptions(it) to txWarehouseOptions(it) }
            ?: (emptyList<WmsChoice>() to emptyList())
    }
    NativePage(
        kind.listTitle,
        onBack = onBack,
        onRefresh = { refresh++ },
        busy = busy
    ) {
        // "All dates" is shown whenever either end is blank, even if the other end is set.
        val rangeText =
            if (start.isNotBlank() && end.isNotBlank()) "$start 至 $end" else "全部日期"
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    OutlinedTextField(
                        query,
                        { query = it },
                        Modifier.weight(1f),
                        label = { Text("搜索") },
                        singleLine = true,
                        trailingIcon = {
                            if (query.isNotEmpty()) {
                                IconButton({ query = "" }) {
                                    Icon(Icons.Default.Clear, "清除搜索条件")
                                }
                            }
                        }
                    )
                    TextButton({ rangeOpen = true }) { Text(rangeText, color = WmsBlueDark) }
                    IconButton({ expanded = !expanded }) {
                        Icon(
                            if (expanded) Icons.Default.KeyboardArrowUp
                            else Icons.Default.KeyboardArrowDown,
                            if (expanded) "收起高级筛选" else "展开高级筛选",
                            tint = WmsBlueDark
                        )
                    }
                }
                // Collapsing only hides the dropdowns. Their values remain in `filters` and keep
                // restricting the fetch.
                if (expanded) {
                    TxSingleSelectField(
                        product,
                        { product = it },
                        options.first,
                        "产品",
                        clearDescription = "清除产品筛选"
                    )
                    TxSingleSelectField(
                        source,
                        { source = it },
                        options.second,
                        kind.sourceLabel,
                        clearDescription = "清除${kind.sourceLabel}筛选"
                    )
                    TxSingleSelectField(
                        target,
                        { target = it },
                        options.second,
                        "目标仓库",
                        clearDescription = "清除目标仓库筛选"
                    )
                    // Catalog errors appear only inside the expanded panel, because they affect
                    // nothing but the dropdown options.
                    filterError.takeIf { it.isNotEmpty() }?.let { ErrorInline(it) }
                }
            }
        }
        if (error.isNotEmpty()) ErrorInline(error)
        // The count shows the total fetched rows when the query is blank, otherwise the number of
        // matches. The quantity total always covers the visible rows.
        Text(
            listOf(
                if (query.trim().isEmpty()) "共 ${rows.size} 条" else
                "匹配 ${visible.size} 条",
                "${txTotalQuantity(visible)} 件"
            ).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Disabled with fewer than two rows, because reversing could not change the order. The
            // label then falls back to a neutral text.
            TextButton(
                { newestFirst = !newestFirst },
                enabled = visible.size > 1
            ) {
                Text(
                    when {
                        visible.size <= 1 -> "按时间排序"
                        newestFirst -> "时间从新到旧"
                        else -> "时间从旧到新"
                    }
                )
            }
            Box(Modifier.weight(1f))
            TextButton(openExport, enabled = visible.isNotEmpty()) {
                Icon(
                    Icons.Default.Description,
                    null,
                    Modifier.size(18.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text("导出")
            }
        }
        // This tests `rows`, not `visible`. When fetched rows exist but the search matches none,
        // an empty column is shown instead of this message.
        if (rows.isEmpty()) {
            // `emptyStateText` receives the busy flag plus a title and hint chosen by whether the
            // fetch failed, and returns a pair shown as title and subtitle.
            val title = emptyStateText(
                busy,
                if (error.isEmpty()) "当前没有流水记录" else "暂时没有可显示的记录",
                if (error.isEmpty()) "点击右上角“+”新增一笔交易" else "请检查筛选条件，或下拉以重新读取"
            )
            ScrollableEmpty(title.first, title.second)
        } else {
            // `TxCard` reports the id as a string. It is parsed back to `Long` to build the detail
            // route, and the label is passed first to `onOpen`.
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) { visible.forEach { row -> TxCard(kind, row) { id, label -> onOpen(label, kind.detailRoute(id.toLong())) } } }
        }
    }
    // The dialog receives the parsed dates from `filters`. Confirming writes ISO strings, or empty
    // strings for missing ends, which rebuilds `filters` and refetches.
    if (rangeOpen) {
        TxRangeDialog(
            filters.start,
            filters.end,
            today,
            { rangeOpen = false },
            { newStart, newEnd ->
                start = newStart?.toString().orEmpty()
                // Both ends are written before closing, so the single recomposition sees a
                // consistent range.
                end = newEnd?.toString().orEmpty()
                rangeOpen = false
            }
        )
    }
}

/**
 * One transaction card. Only a positive id makes it clickable. `optLong` yields 0 for a missing or
 * non-numeric id, and that disables the card, so the click never forwards a null id.
 */
@Composable
private fun TxCard(kind: TxKind, row: JSONObject, onOpen: (String, String) -> Unit) {
    val id = row.optLong("id").takeIf { it > 0 }
    Card(
        enabled = id != null,
        onClick = { onOpen(id.toString(), txLabel(row)) },
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                fieldText(row, "product_name"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The product code line is skipped when `fieldText` yields "-".
            fieldText(row, "product_code").takeIf { it != "-" }?.let {
                Text(
                    "产品编号：$it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The quantity comes from the kind-specific field, which may differ from the
            // `quantity` key summed in the totals.
            Text(
                kind.quantityField.text(row) + " 件",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = WmsBlueDark
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.History,
                    null,
                    Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    txLabel(row),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The parts are joined with an em space (U+2003), so they wrap at word-like gaps
            // within the two-line limit.
            Text(
                listOf(
                    "编号：${fieldText(row, "id")}",
                    kind.sourceText(row),
                    "目标：${fieldText(row, "target_warehouse_name")}",
                    txOperator(row)
                ).joinToString("\u2003"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Read with `optString`, and blank notes are skipped entirely rather than showing an
            // empty label.
            row.optString("note").takeIf { it.isNotBlank() }?.let {
                Text(
                    "备注：$it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Missing or non-numeric quantities count as 0. Rows with quantities 5, absent and 3 total 8.
 */
private fun txTotalQuantity(rows: List<JSONObject>): Long =
    rows.sumOf { it.optLong("quantity") }

/**
 * Read-only dropdown over `options` where an empty `value` means no filter. The text shows the
 * matching option's label, or the raw id when no option matches, as before the catalog loads. The
 * clear button appears only for a non-empty value, resets it to "" and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TxSingleSelectField(
    value: String,
    onChange: (String) -> Unit,
    options: List<WmsChoice>,
    label: String,
    clearDescription: String
) {
    var open by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.id == value }?.label ?: value
    // Tapping the anchor field toggles the menu. Typing is blocked because the field is read-only
    // and its change handler ignores input.
    ExposedDropdownMenuBox(open, { open = !open }) {
        OutlinedTextField(
            selected,
            {},
            Modifier.fillMaxWidth().menuAnchor(),
            readOnly = true,
            label = { Text(label) },
            singleLine = true,
            trailingIcon = {
                Row {
                    if (value.isNotEmpty()) {
                        IconButton(
                            {
                                onChange("")
                                open = false
                            },
                            Modifier.size(32.dp)
                        ) {
                            Icon(
                                Icons.Default.Clear,
                                clearDescription,
                                Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    ExposedDropdownMenuDefaults.TrailingIcon(open)
                }
            }
        )
        // Dismissing closes the menu without changing the value. The selected option is marked by
        // colour, weight and a checked icon, and choosing any option reports its id and closes the
        // menu.
        DropdownMenu(open, { open = false }, modifier = Modifier.fillMaxWidth(0.92f)) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            option.label,
                            color = if (option.id == value) WmsBlueDark else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (option.id == value) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        onChange(option.id)
                        open = false
                    },
                    leadingIcon = {
                        Icon(
                            if (option.id == value) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                            null,
                            Modifier.size(18.dp),
                            tint = if (option.id == value) WmsBlueDark else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )
            }
        }
    }
}
