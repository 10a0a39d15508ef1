package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.window.WindowDialog

/** A yyyy-MM-dd text as a date; blank or malformed text gives null. */
fun txParseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

/** Products of the catalogue as "code · name", in code order. */
fun txProductOptions(catalog: TxCatalog): List<WmsChoice> = catalog.productNames.keys
    .sortedBy { catalog.productCodes[it].orEmpty() }
    .map { id -> WmsChoice(id, listOf(catalog.productCodes[id].orEmpty(), catalog.productNames[id].orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")) }

fun txWarehouseOptions(catalog: TxCatalog): List<WmsChoice> = catalog.warehouseNames.map { (id, name) -> WmsChoice(id, name) }

/** The line a card and a page title show for a row: its business day and delivery type. */
fun txLabel(row: JSONObject): String =
    listOf(fieldText(row, "date").take(10), fieldText(row, "delivery_type")).filter { it.isNotBlank() }.joinToString(" · ")

/** One field of a row, read as text. */
class TxRowField(val key: String) {
    fun text(row: JSONObject): String = fieldText(row, key)
}

val TxKind.quantityField: TxRowField get() = TxRowField("quantity")

fun TxKind.sourceText(row: JSONObject): String = "$sourceLabel：${fieldText(row, sourceNameKey)}"

@Composable
fun ErrorInline(text: String) = Text(text, color = danger, fontSize = 13.sp)

/** The empty list's title and description; while loading, the loading text instead. */
fun emptyStateText(busy: Boolean, title: String, description: String): Pair<String, String> =
    if (busy) "正在加载…" to "" else title to description

@Composable
fun ScrollableEmpty(title: String, description: String) =
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        WmsEmptyState(title, description.takeIf { it.isNotBlank() })
    }

@Composable
fun TxTypeTag(type: String) = WmsBadge(type.ifBlank { "未标记" }, if (type.contains("不良品")) danger else blue)

/** WmsChoiceField whose blank value reads as [allLabel]. */
@Composable
fun WmsChoiceField(label: String, value: String, choices: List<WmsChoice>, onChange: (String) -> Unit, allLabel: String) =
    WmsChoiceField(label, value, choices, onChange, hint = allLabel)

/** Date range picker: two dates, or quick ranges; "全部日期" clears both. */
@Composable
fun TxRangeDialog(
    start: LocalDate?,
    end: LocalDate?,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate?, LocalDate?) -> Unit,
) {
    var from by remember { mutableStateOf(start ?: today.withDayOfMonth(1)) }
    var to by remember { mutableStateOf(end ?: today) }
    WindowDialog(show = true, title = "选择日期范围", onDismissRequest = onDismiss) {
        WmsDateField("开始", from, { from = it }, Modifier.fillMaxWidth())
        WmsDateField("结束", to, { to = it }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeAction("本月", { onConfirm(today.withDayOfMonth(1), today) }, modifier = Modifier.weight(1f))
            NativeAction("近 30 天", { onConfirm(today.minusDays(29), today) }, modifier = Modifier.weight(1f))
            NativeAction("全部日期", { onConfirm(null, null) }, modifier = Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            NativeAction("取消", onDismiss, modifier = Modifier.weight(1f))
            // A reversed range is put in order rather than refused.
            NativeAction("确定", { onConfirm(minOf(from, to), maxOf(from, to)) }, primary = true, modifier = Modifier.weight(1f))
        }
    }
}
