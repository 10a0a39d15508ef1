package com.galvelia.warehouse

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.PersistableBundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.yukonga.miuix.kmp.window.WindowDialog

/** Rows on one printed page; the page count and the writer share it. */
private const val TX_PDF_ROWS = 22

internal fun txPdfPageCount(table: TxExportTable): Int = maxOf(1, (table.rows.size + TX_PDF_ROWS - 1) / TX_PDF_ROWS)

/**
 * Writes [pages] of the table as PDF: title, header on every page, zebra rows and a "p / n" footer,
 * within 350-mil (25 pt) margins. [cancelled] is asked between pages.
 */
internal fun txWritePdf(table: TxExportTable, output: OutputStream, widthPt: Int, heightPt: Int, pages: List<Int>, cancelled: () -> Boolean) {
    val margin = 25f
    val weights = table.columns.sumOf { it.weight }.toFloat()
    val usable = widthPt - 2 * margin
    if (usable < table.columns.size * 24) throw IllegalStateException("纸张太窄，请选择更大的纸张或横向打印。")
    val rowHeight = (heightPt - 2 * margin - 48f) / (TX_PDF_ROWS + 1)
    if (rowHeight < 10f) throw IllegalStateException("纸张太小，请选择更大的纸张。")
    val document = PdfDocument()
    try {
        val text = Paint().apply { isAntiAlias = true; textSize = minOf(9f, rowHeight * 0.6f) }
        val bold = Paint(text).apply { isFakeBoldText = true }
        val zebra = Paint().apply { color = 0xFFF2F4F7.toInt() }
        val total = txPdfPageCount(table)
        pages.forEach { page ->
            if (cancelled()) return
            val sheet = document.startPage(PdfDocument.PageInfo.Builder(widthPt, heightPt, page + 1).create())
            val canvas = sheet.canvas
            canvas.drawText(table.title, margin, margin + 14f, Paint(bold).apply { textSize = 14f })
            fun drawRow(cells: List<String>, top: Float, paint: Paint) {
                var left = margin
                cells.forEachIndexed { index, cell ->
                    val width = usable * table.columns[index].weight / weights
                    val shown = cell.take(paint.breakText(cell, true, width - 4f, null))
                    val x = if (table.columns[index].numeric) left + width - 2f - paint.measureText(shown) else left + 2f
                    canvas.drawText(shown, x, top + rowHeight * 0.7f, paint)
                    left += width
                }
            }
            var top = margin + 24f
            drawRow(table.headers, top, bold)
            table.rows.drop(page * TX_PDF_ROWS).take(TX_PDF_ROWS).forEachIndexed { index, row ->
                top += rowHeight
                if (index % 2 == 1) canvas.drawRect(margin, top, widthPt - margin, top + rowHeight, zebra)
                drawRow(row, top, text)
            }
            canvas.drawText("${page + 1} / $total", widthPt - margin - 30f, heightPt - margin, text)
            document.finishPage(sheet)
        }
        document.writeTo(output)
    } finally {
        document.close()
    }
}

/** The visible rows as an export table, in the list's order. */
private fun txExportTable(kind: TxKind, rows: List<JSONObject>, catalog: TxCatalog?): TxExportTable {
    val columns = listOfNotNull(
        TxExportColumn("编号"), TxExportColumn("业务日期", 2), TxExportColumn("产品编号", 2), TxExportColumn("产品名称", 3),
        TxExportColumn("类型", 2), TxExportColumn(kind.sourceLabel, 2), TxExportColumn("目标仓库", 2).takeIf { kind.isTransfer },
        TxExportColumn("数量", 1, true), TxExportColumn("操作人", 2), TxExportColumn("备注", 3),
    )
    return TxExportTable(kind.listTitle, columns, rows.map { row ->
        listOfNotNull(
            fieldText(row, "id"), fieldText(row, "date"), fieldText(row, "product_code"), txProductName(row, catalog),
            fieldText(row, "delivery_type"), fieldText(row, kind.sourceNameKey), fieldText(row, "target_warehouse_name").takeIf { kind.isTransfer },
            fieldText(row, "quantity"), txOperator(row), fieldText(row, "note"),
        )
    })
}

/** The list's 导出 action: a choice of [TxExportFormat], each working on the rows it is given. */
@Composable
internal fun rememberTxExporter(kind: TxKind, rows: List<JSONObject>, catalog: TxCatalog?): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    val toast = remember(context) { { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() } }
    val save = rememberWmsDocumentSaver(toast)
    if (open) {
        WindowDialog(show = true, title = "导出${kind.listTitle}", onDismissRequest = { open = false }) {
            TxExportFormat.entries.forEach { format ->
                NativeAction(format.label, {
                    open = false
                    val table = txExportTable(kind, rows, catalog)
                    val name = "${kind.listTitle}-${LocalDate.now()}"
                    scope.launch {
                        try {
                            when (format) {
                                TxExportFormat.Csv -> save("$name.csv", wmsCsv(table.headers, table.rows))
                                TxExportFormat.Excel -> save("$name.xlsx", withContext(Dispatchers.Default) { supplyXlsx(table.headers, table.rows, table.columns.map { it.numeric }) })
                                TxExportFormat.Pdf -> save("$name.pdf", withContext(Dispatchers.Default) {
                                    ByteArrayOutputStream().also { txWritePdf(table, it, 842, 595, (0 until txPdfPageCount(table)).toList()) { false } }.toByteArray()
                                })
                                TxExportFormat.Print -> context.getSystemService(PrintManager::class.java)?.print(
                                    name, TxPrintAdapter(table, name),
                                    PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build(),
                                ) ?: toast("设备暂不支持打印")
                                TxExportFormat.Copy -> {
                                    // Tab-separated, one record a line; tabs and line breaks inside a cell become spaces.
                                    val text = (listOf(table.headers) + table.rows).joinToString("\n") { cells ->
                                        cells.joinToString("\t") { it.replace(Regex("[\\t\\r\\n]+"), " ") }
                                    }
                                    if (text.length > 200_000) {
                                        toast("记录太多无法一次复制，请导出 CSV 或 Excel。")
                                    } else {
                                        val clip = ClipData.newPlainText(table.title, text)
                                        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
                                        toast("已复制 ${table.rows.size} 条记录")
                                    }
                                }
                            }
                        } catch (error: Exception) {
                            toast(error.message?.takeIf { it.isNotBlank() } ?: "${format.label}未完成")
                        }
                    }
                }, modifier = Modifier.fillMaxWidth())
            }
            NativeAction("取消", { open = false }, modifier = Modifier.fillMaxWidth())
        }
    }
    return remember { { open = true } }
}
