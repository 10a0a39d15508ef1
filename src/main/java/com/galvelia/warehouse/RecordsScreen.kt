/*
 * Shows one month of stock-in or stock-out records, grouped by day. RecordsScreen holds the
 * selected month and the reload counter, and loads rows from Api whenever the month, kind or
 * counter changes. It passes the rows and load state to RecordsContent. RecordsContent groups the
 * rows by the first ten characters of their date and draws one card per day, made from a header
 * and its rows.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import androidx.compose.ui.draw.rotate

@Composable
fun RecordsScreen(api: Api, kind: String, onKindChange: (String) -> Unit, expired: () -> Unit, onManagement: () -> Unit) {
    val now = YearMonth.now()
    // The month is kept as two saveable ints so it survives recreation. It is rebuilt into a
    // YearMonth on every composition.
    var monthYear by rememberSaveable { mutableIntStateOf(now.year) }
    var monthNumber by rememberSaveable { mutableIntStateOf(now.monthValue) }
    val month = YearMonth.of(monthYear, monthNumber)
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var error by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(true) }; var refresh by remember { mutableIntStateOf(0) }
    // Runs again whenever month, kind or refresh changes. Rows are cleared first, so stale data
    // from the previous month never shows while loading. Cancellation is rethrown so an effect
    // cancelled by a key change is not reported as an error. An expired session calls expired()
    // and leaves error blank.
    LaunchedEffect(month, kind, refresh) { busy = true; error = ""; rows = emptyList(); try { rows = api.records(kind, "${month.atDay(1)} 至 ${month.atEndOfMonth()}").objects().sortedByNewestMovement() } catch (_: SessionExpired) { expired() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "加载失败" } finally { busy = false } }
    // Incrementing refresh changes an effect key, which forces a reload even when the month and
    // kind are unchanged.
    RecordsContent(rows, kind, month, busy, error, onKindChange, { monthYear = it.year; monthNumber = it.monthValue }, { refresh++ }, onManagement)
}

private val movementDateTitle = DateTimeFormatter.ofPattern("M月d日 E", Locale.SIMPLIFIED_CHINESE)

/**
 * LocalDate.parse accepts only ISO year-month-day text. Anything else is shown as is, and a blank
 * day gets a placeholder title.
 */
private fun movementDayTitle(day: String): String = try { LocalDate.parse(day).format(movementDateTitle) } catch (e: DateTimeParseException) { day.ifBlank { "日期未记录" } }

@Composable
fun RecordsContent(rows: List<JSONObject>, kind: String, month: YearMonth, busy: Boolean, error: String, onKindChange: (String) -> Unit, onMonthChange: (YearMonth) -> Unit, onRefresh: () -> Unit, onManagement: (() -> Unit)? = null) {
    // groupBy keeps the order in which each day first appears in rows, so the day order follows
    // the row order. remember(rows) regroups only when a new list arrives. Rows with no date all
    // fall into one blank-keyed group.
    val entry = kind == "entry"; val label = if (entry) "入库" else "出库"; val groups = remember(rows) { rows.groupBy { fieldText(it, "date").take(10) } }
    Column(Modifier.fillMaxSize()) {
        WmsCard(Modifier.padding(horizontal = 16.dp), PaddingValues(10.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Index 0 maps to "entry" and 1 to "exits". Any kind other than "entry" is
                    // shown as stock-out.
                    WmsSegmentedControl(listOf("入库", "出库"), if (entry) 0 else 1, { onKindChange(if (it == 0) "entry" else "exits") }, Modifier.weight(1f))
                    WmsRefreshButton("刷新流水", !busy, onRefresh)
                }
                WmsDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) { Icon(MiuixIcons.Back, "上月") }
                    Text("${month.year} 年 ${month.monthValue} 月", Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    IconButton(onClick = { onMonthChange(month.plusMonths(1)) }) { Icon(MiuixIcons.Back, "下月", Modifier.rotate(180f)) }
                }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 20.dp)) {
            item("record-actions") {
                Row(Modifier.fillMaxWidth().padding(start = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The count is hidden while loading or after an error, because rows is empty
                    // then and would read as zero.
                    val summary = if (busy || error.isNotBlank()) "${label}记录" else "${formatQuantity(rows.size)} 笔${label}"
                    Text(summary, Modifier.weight(1f).semantics { heading() }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    onManagement?.let { WmsDetailLink("业务明细", it) }
                }
            }
            // The status item and the empty item never show together. The empty hint needs the
            // load to be finished with no error and no groups.
            if (busy || error.isNotBlank()) item("record-status") { WmsLoadStatus(busy, error, onRefresh) }
            if (!busy && error.isBlank() && groups.isEmpty()) item("record-empty") { WmsEmpty("本月暂无${label}记录", "可切换月份查看历史流水") }
            groups.forEach { (day, list) ->
                item(key = "date:$day") { MovementDayHeader(day, list.size) }
                // The index is part of the key, so rows with a missing or repeated id in one day
                // still get unique keys, which LazyColumn requires.
                itemsIndexed(list, key = { i, row -> "movement:$kind:$day:${fieldText(row, "id")}:$i" }) { index, row -> MovementListRow(row, entry, index == list.lastIndex) }
            }
        }
    }
}

/**
 * Only the top corners are rounded; the day's last row rounds the bottom, so header and rows read
 * as one card. The count appears only when the day has more than one record.
 */
@Composable private fun MovementDayHeader(day: String, count: Int) { Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = wmsCardRadius, topEnd = wmsCardRadius)).background(control).padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text(movementDayTitle(day), Modifier.weight(1f).semantics { heading() }, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium); if (count > 1) Text("${formatQuantity(count)} 笔", color = muted, fontSize = 12.sp) } }

/**
 * Captures the hours and minutes after a space or a T. For example, "x 14:05:33" yields "14:05".
 */
private val movementClock = Regex("[ T]([0-9]{2}:[0-9]{2})")

@Composable private fun MovementListRow(row: JSONObject, entry: Boolean, last: Boolean) {
    val date = fieldText(row, "date"); val time = movementClock.find(date)?.groupValues?.get(1).orEmpty()
    val meta = listOf(fieldText(row, "warehouse_name"), fieldText(row, "delivery_type")).filter(String::isNotBlank).joinToString(" · ")
    // Whole numbers go through formatQuantity. Other text, such as "2.5", is kept as it came.
    val raw = fieldText(row, "quantity"); val number = raw.toLongOrNull()?.let { formatQuantity(it) } ?: raw
    // A value that already carries a sign is kept. Otherwise stock-in gets "+" and stock-out gets
    // "−", so "12" on the stock-out tab shows as "−12". A blank value shows a dash.
    val quantity = when { number.isBlank() -> "—"; number.startsWith('-') || number.startsWith('+') || number.startsWith('−') -> number; entry -> "+$number"; else -> "−$number" }
    val cardShape = if (last) Modifier.clip(RoundedCornerShape(bottomStart = wmsCardRadius, bottomEnd = wmsCardRadius)) else Modifier
    // The padding comes before the clip and background, so the 10dp gap after a day's last row
    // lies outside the card and separates it from the next day.
    Column(Modifier.fillMaxWidth().padding(bottom = if (last) 10.dp else 0.dp).then(cardShape).background(surface)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(fieldText(row, "product_code").ifBlank { "未填写编码" }, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (meta.isNotBlank()) Text(meta, color = muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Column(Modifier.weight(0.36f), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(quantity, color = if (entry) good else warning, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, style = wmsQuantityStyle)
                if (time.isNotBlank()) Text(time, color = muted, fontSize = 12.sp, lineHeight = 17.sp, style = wmsQuantityStyle)
            }
        }
        // Dividers go only between rows, so the rounded bottom edge of the last row stays clear.
        if (!last) WmsDivider(Modifier.padding(horizontal = 14.dp))
    }
}
