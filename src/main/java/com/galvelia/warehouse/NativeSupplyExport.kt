/*
 * Turns a list of JSON supply records into a print job, clipboard text, or a saved CSV, Excel or
 * PDF file. The dialog offers the formats the page allows. The callback from rememberSupplyExport
 * maps each record through the table's columns into a SupplyExportRows document off the main
 * thread, then branches on the chosen format. PDF output takes two steps: measureSupplyPdf fixes
 * column widths and page breaks into a plan, and writeSupplyPdf draws the requested pages from
 * that plan. Busy state is raised before the work and always cleared afterwards, and failures
 * other than cancellation become a SupplyNotice.
 */
package com.galvelia.warehouse

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.CancellationSignal
import android.os.PersistableBundle
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.window.WindowDialog

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Layout sizes in PDF points: padding on each side of a cell, the band kept free for the page
 * footer, and the band kept free for the title.
 */
private const val pdfCellPadding = 4
private const val pdfFooterHeight = 18
private const val pdfTitleHeight = 26

@Composable
fun SupplyExportDialog(
    page: SupplyPage,
    count: Int,
    onDismiss: () -> Unit,
    onExport: (SupplyExportFormat) -> Unit,
) {
    // The dialog is always shown, so the caller controls visibility by composing it or not.
    WindowDialog(show = true, title = "导出记录", onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("将导出 $count 条记录", color = muted, fontSize = 13.sp)
            // Formats appear in enum order, minus PDF when the page lacks PDF support and minus
            // COPY on VMI_RECON. A button only calls onExport and does not dismiss the dialog
            // itself.
            SupplyExportFormat.entries
                .filterNot {
                    (it == SupplyExportFormat.PDF && !page.supportsPdf) ||
                        (it == SupplyExportFormat.COPY && page == SupplyPage.VMI_RECON)
                }
                .forEach { format -> NativeAction(format.label, { onExport(format) }, modifier = Modifier.fillMaxWidth()) }
            NativeAction("取消", onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun rememberSupplyExport(
    page: SupplyPage,
    table: SupplyTable,
    onBusy: (Boolean) -> Unit,
    onMessage: (SupplyNotice) -> Unit,
): (SupplyExportFormat, List<JSONObject>) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The saver reports its result as a string. The plain success string is dropped and any other
    // result is shown as a notice.
    val saveDocument = rememberWmsDocumentSaver {
        if (it != "已保存文件") onMessage(SupplyNotice("文件保存", it))
    }
    // Keyed on every captured input, so a new callback is built whenever the page, table,
    // handlers, context or saver change.
    return remember(page, table, scope, onBusy, onMessage, context, saveDocument) {
        { format, source ->
            if (source.isNotEmpty()) {
                // Only reached for a non-empty source. An empty list returns without toggling busy
                // or showing any message.
                onBusy(true)
                scope.launch {
                    try {
                        // Each record becomes one list of cell values in table column order, so
                        // row cells line up with the headers.
                        val document = withContext(Dispatchers.Default) {
                            SupplyExportRows(
                                title = page.title,
                                columns = table.columns,
                                rows = source.map { row ->
                                    table.columns.map { column -> column.value(row) }
                                },
                            )
                        }
                        // The file name is the page title plus today's local date in ISO form;
                        // saved files also get the format suffix.
                        val fileTitle = "${page.title}-${LocalDate.now()}"
                        when (format) {
                            SupplyExportFormat.PRINT -> {
                                // A missing service throws here, and the catch below turns that
                                // into a notice.
                                val printManager = context.getSystemService(PrintManager::class.java)
                                    ?: throw IllegalStateException("设备暂不支持打印")
                                printManager.print(
                                    fileTitle,
                                    SupplyPrintAdapter(document, fileTitle),
                                    supplyPrintAttributes(),
                                )
                            }
                            SupplyExportFormat.COPY -> {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                    ?: throw IllegalStateException("无法访问剪贴板")
                                val text = withContext(Dispatchers.Default) { document.clipboardText() }
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText(page.title, text).apply {
                                        // Keeps the copied records out of clipboard previews.
                                        description.extras = PersistableBundle().apply {
                                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                                        }
                                    },
                                )
                                // The count is the document's row count, which equals the number
                                // of source records.
                                Toast.makeText(
                                    context,
                                    "已复制 ${document.rows.size} 条记录",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            else -> {
                                // The whole file is built in memory before it is handed to the
                                // saver.
                                val bytes = withContext(Dispatchers.Default) {
                                    when (format) {
                                        SupplyExportFormat.CSV -> wmsCsv(document.headers, document.rows)
                                        SupplyExportFormat.EXCEL -> supplyXlsx(
                                            document.headers,
                                            document.rows,
                                            document.columns.map { it.numeric },
                                        )
                                        // A saved PDF is laid out on the default A4-landscape
                                        // attributes and includes every page.
                                        SupplyExportFormat.PDF -> ByteArrayOutputStream().also { output ->
                                            val attributes = supplyPrintAttributes()
                                            writeSupplyPdf(
                                                document = document,
                                                plan = measureSupplyPdf(document, attributes),
                                                ranges = arrayOf(PageRange.ALL_PAGES),
                                                output = output,
                                            )
                                        }.toByteArray()
                                        SupplyExportFormat.COPY, SupplyExportFormat.PRINT -> {
                                            throw IllegalStateException("不支持的导出格式")
                                        }
                                    }
                                }
                                saveDocument("$fileTitle.${format.suffix}", bytes)
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being shown as
                        // a failed export; the finally block still clears busy.
                        throw error
                    } catch (error: Exception) {
                        // Falls back to a generic retry message when the exception has no message.
                        onMessage(
                            SupplyNotice(
                                "${format.label}未完成",
                                error.message ?: "处理失败，请重试",
                            ),
                        )
                    } finally {
                        // Runs on success, failure and cancellation alike, so the busy indicator
                        // never stays on.
                        onBusy(false)
                    }
                }
            }
        }
    }
}

/**
 * A4 landscape with 350-mil margins on each side, at 300 DPI in colour. These values are also the
 * fallback whenever supplyPaper gets attributes without media size or margins.
 */
internal fun supplyPrintAttributes(): PrintAttributes =
    PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
        .setMinMargins(PrintAttributes.Margins(350, 350, 350, 350))
        .setResolution(PrintAttributes.Resolution("wms", "300 DPI", 300, 300))
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()

/**
 * Converts mils to points with integer truncation, using Long math to avoid overflow. For example,
 * the 11690-mil width of landscape A4 gives 11690 * 72 / 1000 = 841, and a 350-mil margin gives
 * 25.
 */
private fun supplyPaper(attributes: PrintAttributes): SupplyPaper {
    val fallback = supplyPrintAttributes()
    val media = attributes.mediaSize ?: fallback.mediaSize!!
    val margins = attributes.minMargins ?: fallback.minMargins!!
    fun points(mils: Int): Int = (mils * 72L / 1_000L).toInt()
    return SupplyPaper(
        width = points(media.widthMils),
        height = points(media.heightMils),
        left = points(margins.leftMils),
        top = points(margins.topMils),
        right = points(margins.rightMils),
        bottom = points(margins.bottomMils),
    )
}

/**
 * Text is laid out inside the column width minus padding on both sides, with a minimum of 1. Long
 * text wraps to at most 12 lines, and the last line is ellipsized. Headers use a larger bold face
 * than body cells.
 */
private fun supplyPdfCell(
    text: String,
    width: Int,
    bold: Boolean = false,
): StaticLayout {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(15, 23, 42)
        textSize = if (bold) 9.5f else 8.5f
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    val contentWidth = (width - pdfCellPadding * 2).coerceAtLeast(1)
    return StaticLayout.Builder.obtain(text, 0, text.length, paint, contentWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(false)
        .setMaxLines(12)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setEllipsizedWidth(contentWidth)
        .build()
}

private fun supplyPdfCells(
    row: List<String>,
    widths: List<Int>,
    bold: Boolean = false,
): List<StaticLayout> = row.mapIndexed { index, text -> supplyPdfCell(text, widths[index], bold) }

/**
 * A row is as tall as its tallest cell plus top and bottom padding, so a row with no cells is 8
 * points.
 */
private fun supplyPdfHeight(cells: List<StaticLayout>): Int =
    (cells.maxOfOrNull { it.height } ?: 0) + pdfCellPadding * 2

internal fun measureSupplyPdf(
    document: SupplyExportRows,
    attributes: PrintAttributes,
    signal: CancellationSignal? = null,
): SupplyPdfPlan {
    // Both this function and writeSupplyPdf lay cells out with the same widths and fonts, so the
    // row heights measured here match the ones drawn there.
    val paper = supplyPaper(attributes)
    // Text-heavy columns get twice the share of the page width.
    val weights = document.columns.map {
        if (it.key in setOf("scheduleText", "materiel", "materialName", "mat_desc", "remark")) 2 else 1
    }
    val contentWidth = paper.contentWidth
    // Integer division leaves a remainder, which goes to the last column after the check. With a
    // content width of 791 and weights 2,1,1, the widths are 395, 197 and 197, and the last column
    // then gets 2 more, becoming 199.
    val widths = weights.map { contentWidth * it / weights.sum() }.toMutableList()
    if (widths.any { it < 16 }) {
        throw IllegalArgumentException("纸张太窄，请选择更大的纸张或横向打印。")
    }
    widths[widths.lastIndex] += contentWidth - widths.sum()

    val headerHeight = supplyPdfHeight(supplyPdfCells(document.headers, widths, true))
    // Vertical space for data rows on each page, after the title, footer and repeated header are
    // taken off.
    val pageRoom = paper.contentHeight - pdfTitleHeight - pdfFooterHeight - headerHeight
    if (pageRoom < 30) {
        throw IllegalArgumentException("纸张太小，请选择更大的纸张。")
    }

    // Each page holds rows until the next one no longer fits; a page always takes at least one row.
    val breaks = mutableListOf<IntRange>()
    var start = 0
    var remaining = pageRoom
    document.rows.forEachIndexed { index, row ->
        signal?.throwIfCanceled()
        val rowHeight = supplyPdfHeight(supplyPdfCells(row, widths))
        // A row starts a new page only when it does not fit and the current page already has a
        // row. With 500 points of room and rows of 200, 200 and 150, the third row goes to page
        // two, which then has 350 points left. An oversized row still takes a page alone and
        // pushes the next row onward.
        if (rowHeight > remaining && index > start) {
            breaks += start until index
            remaining = pageRoom
            start = index
        }
        remaining -= rowHeight
    }
    // Closes the last page. With no rows, this adds one empty range, so the PDF gets a single page
    // with only the title and header.
    breaks += start until document.rows.size
    return SupplyPdfPlan(paper, widths, breaks, headerHeight)
}

/**
 * Draws only the pages whose zero-based index falls in one of the inclusive ranges. It returns the
 * pages actually written, merged into runs.
 */
internal fun writeSupplyPdf(
    document: SupplyExportRows,
    plan: SupplyPdfPlan,
    ranges: Array<PageRange>,
    output: OutputStream,
    signal: CancellationSignal? = null,
): Array<PageRange> {
    val paper = plan.paper
    val pdf = PdfDocument()
    val written = mutableListOf<PageRange>()
    try {
        plan.breaks.forEachIndexed { pageIndex, rows ->
            signal?.throwIfCanceled()
            // Skipped pages still advance pageIndex, so written pages keep their place in the full
            // document numbering.
            if (ranges.none { pageIndex in it.start..it.end }) return@forEachIndexed
            val pageInfo = PdfDocument.PageInfo.Builder(
                paper.width,
                paper.height,
                pageIndex + 1,
            ).create()
            val page = pdf.startPage(pageInfo)
            try {
                val canvas = page.canvas
                // From here on, coordinates are relative to the top-left corner of the content
                // area inside the margins.
                canvas.translate(paper.left.toFloat(), paper.top.toFloat())
                val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(15, 23, 42)
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                }
                // The title baseline sits 15 points down, inside the 26-point title band.
                canvas.drawText(document.title, 0f, 15f, titlePaint)
                var y = pdfTitleHeight.toFloat()
                drawSupplyPdfRow(
                    canvas,
                    supplyPdfCells(document.headers, plan.widths, true),
                    plan.widths,
                    y,
                    plan.headerHeight,
                    Color.rgb(222, 233, 244),
                )
                y += plan.headerHeight
                val rowBottom = paper.contentHeight - pdfFooterHeight
                rows.forEach { row ->
                    signal?.throwIfCanceled()
                    val cells = supplyPdfCells(document.rows[row], plan.widths)
                    // Clamped so a row never runs into the footer band. Only an oversized row that
                    // sits alone on its page is cut short.
                    val height = supplyPdfHeight(cells).coerceAtMost(rowBottom - y.toInt())
                    drawSupplyPdfRow(
                        canvas,
                        cells,
                        plan.widths,
                        y,
                        height,
                        if (row % 2 == 0) Color.WHITE else Color.rgb(245, 248, 251),
                    )
                    y += height
                }
                // The total is the number of pages in the plan, even when only some of them are
                // written. The footer is right-aligned, with its baseline 4 points above the
                // content bottom.
                val footer = "${pageIndex + 1} / ${plan.breaks.size}"
                val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(15, 23, 42)
                    textSize = 8.5f
                    typeface = Typeface.DEFAULT
                }
                canvas.drawText(
                    footer,
                    paper.contentWidth - footerPaint.measureText(footer),
                    paper.contentHeight - 4f,
                    footerPaint,
                )
            } finally {
                // Called in finally, so a cancellation or drawing failure still ends the page
                // before the document is closed.
                pdf.finishPage(page)
            }
            // Consecutive pages are merged into one range.
            val last = written.lastOrNull()
            // Merges adjacent pages into one range; for example, pages 2 and 3 become the range
            // 2..3.
            if (last != null && last.end + 1 == pageIndex) {
                written[written.lastIndex] = PageRange(last.start, pageIndex)
            } else {
                written += PageRange(pageIndex, pageIndex)
            }
        }
        signal?.throwIfCanceled()
        // When no requested page exists, nothing is written to the output.
        if (written.isNotEmpty()) pdf.writeTo(output)
    } finally {
        // Releases the document on every path, including cancellation.
        pdf.close()
    }
    return written.toTypedArray()
}

/**
 * Fills the row background across the full table width, then draws each cell clipped to its column
 * and the row height so wrapped text cannot bleed into neighbours. Each cell's clip and
 * translation are undone with restoreToCount before the next cell. A thin rule then marks the
 * bottom of the row.
 */
private fun drawSupplyPdfRow(
    canvas: Canvas,
    cells: List<StaticLayout>,
    widths: List<Int>,
    top: Float,
    height: Int,
    background: Int,
) {
    val backgroundPaint = Paint().apply { color = background }
    canvas.drawRect(0f, top, widths.sum().toFloat(), top + height, backgroundPaint)
    var left = 0f
    cells.forEachIndexed { index, layout ->
        val clip = canvas.save()
        canvas.clipRect(left, top, left + widths[index], top + height)
        canvas.translate(left + pdfCellPadding, top + pdfCellPadding)
        layout.draw(canvas)
        canvas.restoreToCount(clip)
        left += widths[index]
    }
    val line = Paint().apply {
        color = Color.rgb(213, 222, 232)
        strokeWidth = 0.5f
    }
    canvas.drawLine(0f, top + height, widths.sum().toFloat(), top + height, line)
}
