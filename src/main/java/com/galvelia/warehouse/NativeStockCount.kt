/*
 * The stock count page (库存盘点): one month's system stock beside the imported monthly attachment,
 * sortable by StockCountOrder. It opens the attachment import (NativeStockCountImport) and, for a
 * tapped line, the count registration (NativeStockCountRegistration); both share one task.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

@Composable
internal fun NativeStockCount(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    // The task is created once per coroutine scope and handed to both the import and the
    // registration, so they share one task.
    val scope = rememberCoroutineScope()
    val task = remember(scope) { StockCountTask(scope, onExpired) }
    // The period starts at the current month. It is held with remember, not rememberSaveable.
    var period by remember { mutableStateOf(YearMonth.now()) }
    var order by remember { mutableStateOf(StockCountOrder.CODE) }
    var importing by remember { mutableStateOf(false) }
    var registering by remember { mutableStateOf<StockCountLine?>(null) }
    var notice by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    // While importing, the import screen replaces the whole page, and the return stops the list
    // from being drawn. Finishing stores the import's notice and closes it.
    if (importing) {
        NativeStockCountImport(api, period, task, { importing = false }) { notice = it; importing = false }
        return
    }
    // No warehouse ids are given, so the request carries no warehouse_ids key.
    val query = StockCountQuery(period, null)
    // The comparison array is wrapped as {"data": ...}, which the content below reads back. The
    // page's key pairs the query with the reload counter.
    InventoryPage("库存盘点", onBack, onExpired, { api.stockCountComparison(query).raw.let { JSONObject().put("data", it) } }, {
        Column(Modifier.padding(14.dp, 10.dp, 14.dp, 0.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                NativeAction("上月", { period = period.minusMonths(1) })
                Text("${period.year}年${period.monthValue}月", Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                NativeAction("下月", { period = period.plusMonths(1) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each choice's value is the enum name, which valueOf turns back into the order.
                WmsChoiceField("排序", order.name, StockCountOrder.entries.map { WmsChoice(it.name, it.title) }, { order = StockCountOrder.valueOf(it) }, Modifier.weight(1f))
                // A stale error is cleared before the import opens, and the same happens before
                // registration.
                NativeAction("导入附件", { task.clearError(); importing = true }, primary = true)
            }
            if (notice.isNotBlank()) Text(notice, color = good, fontSize = 13.sp)
        }
    }, query to reload) { data ->
        val rows = stockCountLines(data.optJSONArray("data")).let { lines ->
            order.quantity?.let { by -> lines.sortedByDescending(by) } ?: lines.sortedBy { it.productCode }
        }
        // Rows arrive here sorted: descending by the order's quantity selector when it has one,
        // otherwise ascending by product code.
        if (rows.isEmpty()) item { NativeEmpty("本月暂无盘点数据") }
        items(rows) { row ->
            WmsCard(Modifier.clickable(enabled = row.productId.isNotBlank()) { task.clearError(); registering = row }) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.productCode, Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        StockCountMatch(row.status)
                    }
                    // The matched model is shown only when it differs from the product code.
                    if (row.matchedCode.isNotBlank() && row.matchedCode != row.productCode) Text("匹配型号 ${row.matchedCode}", color = muted, fontSize = 12.sp)
                    WmsValue("系统库存", formatQuantity(row.systemStock))
                    WmsValue("系统入库 / 出库", "${formatQuantity(row.systemEntry)} / ${formatQuantity(row.systemExit)}")
                    WmsValue("附件期初 / 入库 / 出库", "${formatQuantity(row.attachmentStock)} / ${formatQuantity(row.attachmentEntry)} / ${formatQuantity(row.attachmentExit)}")
                    WmsValue("附件期末", formatQuantity(row.attachmentEnd))
                    // A null difference shows as a dash.
                    WmsValue("库存差异", row.difference?.let(::signedStockCount) ?: "—")
                }
            }
        }
    }
    // Registration opens over the list. On success it sets the notice, closes, and bumps reload to
    // fetch the comparison again.
    registering?.let { row ->
        NativeStockCountRegistration(api, row, task, { registering = null }) { notice = it; registering = null; reload++ }
    }
}

/** A signed quantity: "+5", "-5" or "0". */
fun signedStockCount(value: Long): String = if (value > 0) "+${formatQuantity(value)}" else formatQuantity(value)

/** The badge of a sheet's or line's match status. */
@Composable
fun StockCountMatch(status: String) = when (status) {
    "matched" -> WmsBadge("已匹配", good)
    "ambiguous" -> WmsBadge("待确认", warning)
    "unmatched" -> WmsBadge("未匹配", danger)
    else -> WmsBadge("未导入", muted)
}

/**
 * optLong gives 0 for a missing or non-numeric field, so absent quantities read as zero.
 */
private fun stockCountLines(raw: JSONArray?) = raw.objects().map {
    StockCountLine(
        fieldText(it, "product_id"), fieldText(it, "product_code"), it.optLong("system_stock"), it.optLong("system_entry"),
        it.optLong("system_exit"), it.optLong("attachment_stock"), it.optLong("attachment_entry"), it.optLong("attachment_exit"),
        it.optLong("attachment_end"), fieldText(it, "status"), fieldText(it, "matched_code"),
    )
}

/**
 * The period is sent as YearMonth's ISO text. A missing data array becomes empty, and a missing
 * used_snapshot reads as false.
 */
internal suspend fun Api.stockCountComparison(query: StockCountQuery): StockCountComparison {
    val payload = JSONObject().put("period", query.period.toString())
    query.warehouseIds?.let { payload.put("warehouse_ids", JSONArray(it)) }
    val reply = nativePost("inventory_checks/data.php", payload)
    val raw = reply.optJSONArray("data") ?: JSONArray()
    return StockCountComparison(raw, stockCountLines(raw), reply.optBoolean("used_snapshot"))
}

/** Uploads the attachment for parsing; nothing is stored until [importStockCount]. */
suspend fun Api.previewStockCount(file: Uri): JSONObject = nativeUpload("inventory_checks/preview.php", emptyMap(), listOf("file" to file))

/**
 * A blank message from the site is replaced with "附件已导入".
 */
suspend fun Api.importStockCount(period: YearMonth, preview: JSONObject): String =
    nativePost("inventory_checks/import.php", JSONObject().put("period", period.toString()).put("preview", preview)).fieldText("message").ifBlank { "附件已导入" }

/**
 * Notes are trimmed before sending, and a blank reply message becomes "实盘已登记".
 */
suspend fun Api.saveStockCount(row: StockCountLine, date: String, actual: Int, notes: String): String =
    nativePost(
        "inventory_checks/register.php",
        JSONObject().put("product_id", row.productId).put("product_code", row.productCode).put("date", date).put("actual_qty", actual).put("notes", notes.trim()),
    ).fieldText("message").ifBlank { "实盘已登记" }
