package com.galvelia.warehouse

import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject
import top.yukonga.miuix.kmp.window.WindowDialog

// Master-data pieces: the call forms the master pages use beside the shared declarations, the
// catalogue rows, their export, and saving or deleting a product or warehouse.

/** Trimmed text, or [fallback] when the value is missing or blank. */
fun String?.clean(fallback: String = ""): String = this?.trim()?.takeIf { it.isNotEmpty() } ?: fallback

val WmsDefaultWidthModifier: Modifier = Modifier.fillMaxWidth()

enum class WmsButtonVariant { Primary }

@Composable
fun WmsButton(label: String, modifier: Modifier = Modifier, variant: WmsButtonVariant? = null, onClick: () -> Unit) =
    NativeAction(label, onClick, primary = variant == WmsButtonVariant.Primary, modifier = modifier)

@Composable
fun WmsInput(value: String, onValueChange: (String) -> Unit, label: String?, modifier: Modifier = Modifier) =
    WmsInput(label.orEmpty(), value, onValueChange, modifier = modifier)

@Composable
fun NativePage(title: String, onBack: () -> Unit, loading: Boolean, content: @Composable ColumnScope.() -> Unit) =
    NativePage(title, onBack, null, loading, content)

/** One catalogue row: code, name and the other fields that are filled; opens the detail page. */
@Composable
internal fun MasterRecordItem(record: JSONObject, catalog: MasterCatalog, onOpen: (String, String) -> Unit) {
    val meta = catalog.fields().drop(2).mapNotNull { field ->
        masterText(record, field.key).masterPlain().clean().takeIf { it.isNotEmpty() }?.let { "${field.label} $it" }
    }.joinToString(" · ")
    MasterRow(masterText(record, catalog.codeKey).masterPlain(), masterText(record, catalog.nameKey).masterPlain(), meta) {
        onOpen("${catalog.label}详情", catalog.detailPage(masterText(record, "id")))
    }
}

/** Saves the rows shown as CSV or Excel, or prints them; the file is named "<title>-<date>". */
@Composable
fun MasterExportAction(title: String, columns: List<MasterInput>, rows: List<JSONObject>) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    val save = rememberWmsDocumentSaver { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    NativeAction("导出", { open = true }, rows.isNotEmpty())
    if (!open) return
    val name = "$title-${LocalDate.now()}"
    val headers = columns.map { it.label }
    val cells = rows.map { row -> columns.map { masterText(row, it.key).masterPlain() } }
    WindowDialog(show = true, title = "导出$title", onDismissRequest = { open = false }) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeAction("CSV 文件", { open = false; save("$name.csv", wmsCsv(headers, cells)) }, modifier = WmsDefaultWidthModifier)
            NativeAction("Excel 表格", {
                open = false
                save("$name.xlsx", supplyXlsx(headers, cells, columns.map { it.keyboard == KeyboardType.Decimal }))
            }, modifier = WmsDefaultWidthModifier)
            NativeAction("打印", {
                open = false
                // Each printed page repeats the header line above up to 30 rows.
                val lines = cells.map { it.joinToString("  ") }.chunked(30).map { listOf(headers.joinToString("  ")) + it }
                val printer = context.getSystemService(PrintManager::class.java)
                if (printer == null) Toast.makeText(context, "设备暂不支持打印", Toast.LENGTH_SHORT).show()
                else printer.print(name, MasterPrintAdapter(name, lines), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build())
            }, modifier = WmsDefaultWidthModifier)
            NativeAction("取消", { open = false }, modifier = WmsDefaultWidthModifier)
        }
    }
}

/** Checks the required fields and the picked image, then sends the record with the image as one multipart request. */
internal suspend fun saveMasterRecord(
    fields: List<MasterInput>, values: MasterForm, catalog: MasterCatalog, edit: Boolean, id: String?, api: Api,
    context: Context, pendingImage: String?, onBack: () -> Unit, onOpen: (String, String) -> Unit
) {
    val data = values.values().mapValues { (_, value) -> value.trim() }
    fields.firstOrNull { it.required && data[it.key].isNullOrEmpty() }?.let { throw IllegalArgumentException("请填写${it.label}") }
    val image = pendingImage?.let(Uri::parse)?.also { masterCheckImage(context, it) }
    val sent = if (edit) data + ("id" to requireNotNull(id) { "缺少${catalog.label}编号" }) else data
    api.nativeUpload("${catalog.directory}/save_${catalog.entity}.php", sent, listOfNotNull(image?.let { "product_image" to it }))
    Toast.makeText(context, "${catalog.label}已保存", Toast.LENGTH_SHORT).show()
    // A new record is shown in the list, which reloads when it opens.
    onBack()
    if (!edit) onOpen("${catalog.label}列表", "${catalog.directory}/index.php")
}

internal suspend fun deleteMasterRecord(id: String, api: Api, catalog: MasterCatalog, context: Context, onBack: () -> Unit, permanent: Boolean) {
    api.nativePost("${catalog.directory}/delete_${catalog.entity}.php", JSONObject().put("id", id.toLong()).put("permanent", permanent))
    Toast.makeText(context, "${catalog.label}已删除", Toast.LENGTH_SHORT).show()
    onBack()
}
