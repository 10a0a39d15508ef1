/*
 * Provides two Compose screens for monthly stock counts: an import page for an .xlsx attachment
 * and a dialog that records a physical count for one line. On the import page, a file chosen with
 * the document picker goes to api.previewStockCount. The returned JSON's "sheets" array drives the
 * per-sheet cards and the pinned confirm footer. Confirming sends that same preview object to
 * api.importStockCount and hands the resulting string to onImported. Both screens share a
 * StockCountTask: its busy flag disables inputs, actions and dismissal, its error text is shown
 * inline, and every request is passed to task.run.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.window.WindowDialog

// MIME type offered to the document picker for stock count attachments.
private const val STOCK_COUNT_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

@Composable
fun NativeStockCountImport(
    api: Api,
    period: YearMonth,
    task: StockCountTask,
    onBack: () -> Unit,
    onImported: (String) -> Unit,
) {
    // The chosen Uri survives recreation through rememberSaveable, but the preview is only
    // remembered, so after recreation the file is still selected while the preview is null and
    // must be parsed again.
    var file by rememberSaveable { mutableStateOf<Uri?>(null) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on preview, so the sheet list is rebuilt only when a new preview object is assigned or
    // it is cleared.
    val sheets = remember(preview) { (preview?.optJSONArray("sheets")).objects() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        // OpenDocument yields null when the picker is cancelled, so cancelling keeps the current
        // file. A new file drops the stale preview, which hides the sheet cards and confirm footer
        // until it is parsed again.
        if (it != null) {
            file = it
            preview = null
            task.clearError()
        }
    }
    val periodLabel = "${period.year}年${period.monthValue}月"
    // Back is ignored while a request is busy, and the error is cleared so it does not reappear on
    // the next visit.
    NativePage("导入盘点附件", {
        if (!task.busy) {
            task.clearError()
            onBack()
        }
    }, busy = task.busy) {
        LazyColumn(
            Modifier.weight(1f).fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        SectionTitle("${periodLabel}附件")
                        Text(
                            "选择 .xlsx 文件（最大 10 MB）。每个工作表对应一个物料编码，第 3 行为标题，包含期初、入库和出库列。",
                            color = muted,
                            fontSize = 13.sp,
                        )
                        if (file != null) {
                            // The file name is read from the preview, so before parsing this shows
                            // the generic selected-file text.
                            Text(preview?.fieldText("file_name").orEmpty().ifBlank { "已选择文件" }, color = ink, fontSize = 14.sp)
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            NativeAction(
                                if (file == null) "选择文件" else "更换文件",
                                { task.run { picker.launch(arrayOf(STOCK_COUNT_XLSX)) } },
                                !task.busy,
                                modifier = Modifier.weight(1f),
                            )
                            NativeAction(
                                if (preview == null) "解析预览" else "重新解析",
                                {
                                    // The button is only enabled with a file selected; this guard
                                    // also gives a non-null Uri for the call.
                                    val selected = file ?: return@NativeAction
                                    // Clearing first hides the old sheets and footer while
                                    // parsing. If the request fails, preview stays null and the
                                    // error shows in this card.
                                    preview = null
                                    task.run { preview = api.previewStockCount(selected) }
                                },
                                file != null && !task.busy,
                                preview == null,
                                Modifier.weight(1f),
                            )
                        }
                        // Errors appear here only when there are no sheets; otherwise the footer
                        // shows them, so the same error is never shown twice.
                        if (sheets.isEmpty() && task.error.isNotBlank()) {
                            Text(task.error, color = danger, fontSize = 13.sp)
                        }
                    }
                }
            }

            if (preview != null) {
                // A parsed file with zero sheets shows the empty message and no stats card or
                // footer.
                if (sheets.isEmpty()) {
                    item { WmsEmpty("未找到可导入的工作表") }
                } else {
                    item {
                        val stats = preview?.optJSONObject("stats")
                        WmsCard {
                            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                SectionTitle("附件预览", "${sheets.size} 个工作表")
                                Text(
                                    "已匹配 ${stats?.optInt("matched") ?: 0} · 待确认 ${stats?.optInt("ambiguous") ?: 0} · 未匹配 ${stats?.optInt("unmatched") ?: 0}",
                                    color = muted,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    items(sheets) { StockCountSheetCard(it) }
                }
            }
        }
        // Sits outside the LazyColumn, which takes weight(1f), so the confirm footer stays pinned
        // below the scrolling list.
        if (sheets.isNotEmpty()) {
            WmsCard(contentPadding = PaddingValues(14.dp, 9.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("确认导入后将覆盖 $periodLabel 已导入的附件。", color = muted, fontSize = 12.sp)
                    if (task.error.isNotBlank()) {
                        Text(task.error, color = danger, fontSize = 13.sp)
                    }
                    NativeAction(
                        "确认导入 (${sheets.size})",
                        {
                            // The preview JSON itself is submitted, so the import uses exactly the
                            // data that was previewed.
                            val data = preview ?: return@NativeAction
                            task.run { onImported(api.importStockCount(period, data)) }
                        },
                        !task.busy,
                        true,
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun StockCountSheetCard(sheet: JSONObject) {
    WmsCard {
        Column {
            Row(
                Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    sheet.fieldText("product_code"),
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StockCountMatch(sheet.fieldText("match_status"))
            }
            // The line is skipped both for an empty array and for one whose entries are all blank
            // after filtering.
            sheet.optJSONArray("matched_codes")?.takeIf { it.length() > 0 }?.let { codes ->
                val names = (0 until codes.length()).mapNotNull { codes.optString(it).takeIf(String::isNotBlank) }
                if (names.isNotEmpty()) Text("匹配型号 ${names.joinToString("、")}", color = muted, fontSize = 12.sp)
            }
            // optLong returns 0 for absent keys, so a missing quantity shows as 0 instead of
            // failing.
            WmsValue("期初库存", formatQuantity(sheet.optLong("stock_qty")))
            WmsValue("入库数量", formatQuantity(sheet.optLong("in_qty")))
            WmsValue("出库数量", formatQuantity(sheet.optLong("out_qty")))
            WmsValue("期末库存", formatQuantity(sheet.optLong("end_qty")))
        }
    }
}

@Composable
fun NativeStockCountRegistration(
    api: Api,
    row: StockCountLine,
    task: StockCountTask,
    onClose: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // The date is held as an ISO yyyy-MM-dd string so it can be saved, and it is parsed back to
    // LocalDate for the picker.
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var qty by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    // Null for blank input, non-integers, values outside Int range and negatives. For example, " 7
    // " gives 7, while "-3" and "7.5" give null.
    val count = qty.trim().toIntOrNull()?.takeIf { it >= 0 }
    WindowDialog(
        show = true,
        title = "实盘登记",
        backgroundColor = surface,
        onDismissRequest = { if (!task.busy) onClose() },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LazyColumn(
                Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .heightIn(max = 395.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(row.productCode, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    WmsValue("系统库存", formatQuantity(row.systemStock))
                    // The attachment's ending stock is only shown for lines whose status is
                    // "matched".
                    if (row.status == "matched") WmsValue("附件期末库存", formatQuantity(row.attachmentEnd))
                }
                item {
                    // While busy, the date is shown read-only so it cannot change under an
                    // in-flight save.
                    if (task.busy) {
                        WmsValue("盘点日期", date)
                    } else {
                        WmsDateField("盘点日期", LocalDate.parse(date), { date = it.toString() })
                    }
                }
                item {
                    WmsInput(
                        "实盘数量",
                        qty,
                        { if (!task.busy) qty = it },
                        number = true,
                    )
                    // The warning appears only for non-empty invalid input; an empty field shows
                    // neither the warning nor a difference.
                    if (qty.isNotBlank() && count == null) {
                        Text("请输入大于或等于 0 的整数", color = danger, fontSize = 12.sp)
                    } else if (count != null) {
                        // The live difference is the counted quantity minus system stock. For
                        // example, a count of 95 against a system stock of 100 gives -5 for
                        // signedStockCount to format.
                        WmsValue("实盘减系统库存", signedStockCount(count - row.systemStock))
                    }
                }
                item {
                    WmsInput("备注（选填）", notes, { if (!task.busy) notes = it }, multiline = false)
                }
                if (task.error.isNotBlank()) {
                    item { Text(task.error, color = danger, fontSize = 13.sp) }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls onClose directly and is disabled while busy, matching the dismiss
                // guard.
                NativeAction("取消", onClose, enabled = !task.busy)
                NativeAction(
                    if (task.busy) "提交中" else "提交登记",
                    {
                        // count is non-null whenever the button is enabled; the let also passes a
                        // non-negative Int to saveStockCount along with the ISO date string.
                        count?.let { actual ->
                            task.run { onSaved(api.saveStockCount(row, date, actual, notes)) }
                        }
                    },
                    count != null && !task.busy,
                    true,
                )
            }
        }
    }
}

// The forms above name the text field's options number and multiline.
@Composable
private fun WmsInput(label: String, value: String, onChange: (String) -> Unit, number: Boolean = false, multiline: Boolean = false) =
    WmsInput(label, value, onChange, numeric = number, singleLine = !multiline)
