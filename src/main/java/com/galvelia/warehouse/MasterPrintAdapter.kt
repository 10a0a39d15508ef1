/*
 * Feeds a fixed list of text pages, each a list of lines, to the Android print framework. Layout
 * reports the page count at once. Write turns the requested ranges into page indices. It then
 * renders those pages into a PDF on an IO coroutine through writeMasterPdf and reports the written
 * pages back.
 */
package com.galvelia.warehouse

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.OutputStream
import kotlinx.coroutines.launch

internal class MasterPrintAdapter(
    private val title: String,
    private val pages: List<List<String>>,
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        signal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (signal.isCanceled) {
            callback.onLayoutCancelled()
        } else {
            // Layout counts as changed whenever the attributes differ, so the framework requests a
            // fresh write.
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder("${title}.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages.size)
                    .build(),
                oldAttributes != newAttributes,
            )
        }
    }

    override fun onWrite(
        ranges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        signal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        // Ranges are inclusive and zero-based. With five pages and ranges 0..1 and 3..3, selected
        // is [0, 1, 3], and indices beyond pages are dropped.
        val selected = pages.indices.filter { page -> ranges.any { it.start <= page && page <= it.end } }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                    require(selected.isNotEmpty())
                    writeMasterPdf(title, pages, output, selected, signal)
                }
                // A cancel arriving after the last page is still reported as cancelled.
                if (signal.isCanceled) callback.onWriteCancelled()
                else callback.onWriteFinished(selected.map { PageRange(it, it) }.toTypedArray())
            } catch (_: Exception) {
                if (signal.isCanceled) callback.onWriteCancelled() else callback.onWriteFailed("无法生成打印文件")
            }
        }
    }
}

/**
 * Writes the [selected] pages as A4 landscape with 350-mil margins: the title, the page's lines
 * (the first is the header) and "p / n" at the foot. A cancelled signal stops before the next page.
 */
internal fun writeMasterPdf(title: String, pages: List<List<String>>, output: OutputStream, selected: List<Int>, signal: CancellationSignal) {
    val document = PdfDocument()
    try {
        val text = Paint().apply { textSize = 10f; isAntiAlias = true }
        val header = Paint(text).apply { isFakeBoldText = true }
        val heading = Paint(header).apply { textSize = 14f }
        selected.forEachIndexed { number, index ->
            signal.throwIfCanceled()
            // Output pages are numbered from 1 in selection order, not by source index.
            val page = document.startPage(PdfDocument.PageInfo.Builder(842, 595, number + 1).create())
            page.canvas.drawText(title, 25f, 42f, heading)
            pages[index].forEachIndexed { line, value -> page.canvas.drawText(value, 25f, 68f + line * 16f, if (line == 0) header else text) }
            // The footer uses the source page number, so printing only index 2 of five pages shows
            // "3 / 5".
            page.canvas.drawText("${index + 1} / ${pages.size}", 780f, 575f, text)
            document.finishPage(page)
        }
        document.writeTo(output)
    } finally {
        document.close()
    }
}
