/*
 * Connects an export table to Android printing. onLayout stores the chosen print attributes and
 * reports the PDF page count. onWrite then uses those attributes for the page size, keeps only the
 * requested pages, and writes the PDF on an IO thread. It reports the result back on the main
 * thread. The stored attributes are the only state shared between calls; if onLayout has not set
 * them, onWrite falls back to A4 landscape. onFinish cancels any write still running.
 */
package com.galvelia.warehouse

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 打印适配器：把导出表格按所选页写成 PDF 交给系统打印。
 */
internal class TxPrintAdapter(
    private val table: TxExportTable,
    private val filename: String
) : PrintDocumentAdapter() {

    /**
     * Main-dispatcher scope, so write callbacks are delivered on the main thread; onFinish cancels
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        signal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (signal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // Saved for onWrite, which takes the paper size from it.
        attributes = newAttributes

        val info = PrintDocumentInfo.Builder("$filename.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(txPdfPageCount(table))
            .build()
        // Layout counts as changed only when the attributes differ, so a first call with null old
        // attributes reports a change.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        ranges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        signal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        // 选页
        val pageNumbers = (0 until txPdfPageCount(table)).filter { pageIdx ->
            ranges.any { range -> pageIdx <= range.end && range.start <= pageIdx }
        }

        // PDF 纸张尺寸：从 PrintAttributes 提取（mils 换算为点），缺省为 A4 横向
        val mediaSize = attributes?.mediaSize
        // Mils are thousandths of an inch and a point is 1/72 inch, so 11690 mils gives
        // 11690*72/1000 = 841 after integer truncation.
        val widthPt = mediaSize?.let { it.widthMils * 72 / 1000 } ?: 842   // A4 横向宽
        val heightPt = mediaSize?.let { it.heightMils * 72 / 1000 } ?: 595 // A4 横向高

        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                        txWritePdf(table, output, widthPt, heightPt, pageNumbers) {
                            signal.isCanceled
                        }
                    }
                }
                // The cancel check can stop the write early without an exception, so the signal is
                // checked again before success is reported.
                if (signal.isCanceled) {
                    callback.onWriteCancelled()
                } else {
                    // Each written page is reported as its own single-page range.
                    callback.onWriteFinished(pageNumbers.map { PageRange(it, it) }.toTypedArray())
                }
            } catch (e: CancellationException) {
                callback.onWriteCancelled()
                // Rethrown so that coroutine cancellation, such as from onFinish, still ends the
                // coroutine.
                throw e
            } catch (e: Exception) {
                // A failure that follows a cancel is reported as cancelled, not failed.
                if (signal.isCanceled) {
                    callback.onWriteCancelled()
                } else {
                    callback.onWriteFailed("无法生成打印文件")
                }
            }
        }
    }

    override fun onFinish() {
        scope.cancel()
    }
}
