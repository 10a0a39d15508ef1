/*
 * Prints a table of string rows through the Android print framework. onLayout builds an
 * AftermarketPdfTable on a background coroutine, sized to the chosen paper and margins. It stores
 * the table in the shared volatile layout field and reports the page count. onWrite later streams
 * the selected pages of that stored table to the destination on the IO dispatcher, so it fails
 * unless a layout has succeeded first. Cancellation goes to the cancelled callbacks and other
 * exceptions go to the failed callbacks. onFinish stops pending work and clears the layout.
 */
package com.galvelia.warehouse

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentAdapter.LayoutResultCallback
import android.print.PrintDocumentAdapter.WriteResultCallback
import android.print.PrintDocumentInfo
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class AftermarketPrintAdapter(
    private val table: List<List<String>>,
) : PrintDocumentAdapter() {
    /**
     * With a SupervisorJob, a failure in one launched job does not cancel the scope for later
     * layout or write calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var layout: AftermarketPdfTable? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        scope.launch {
            try {
                // When no media size is given, landscape A4 is used.
                val paper = newAttributes.mediaSize ?: PrintAttributes.MediaSize.ISO_A4.asLandscape()
                val margins = newAttributes.minMargins
                // Each margin is raised to at least 18 points. For example, a leftMils of 200
                // gives 14 points, which becomes 18.
                val prepared = AftermarketPdfTable(
                    table = table,
                    width = points(paper.widthMils),
                    height = points(paper.heightMils),
                    left = maxOf(18, points(margins?.leftMils ?: 0)),
                    top = maxOf(18, points(margins?.topMils ?: 0)),
                    right = maxOf(18, points(margins?.rightMils ?: 0)),
                    bottom = maxOf(18, points(margins?.bottomMils ?: 0)),
                ) { cancellationSignal.isCanceled }
                // Both coroutine cancellation and the framework signal are checked before
                // publishing, so a cancelled layout never replaces the stored one.
                ensureActive()
                if (cancellationSignal.isCanceled) throw CancellationException()
                layout = prepared
                val info = PrintDocumentInfo.Builder("售后明细.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(prepared.pageCount)
                    .build()
                // The second argument reports changed content only when the attributes differ.
                callback.onLayoutFinished(info, oldAttributes != newAttributes)
            } catch (_: CancellationException) {
                callback.onLayoutCancelled()
            } catch (error: Exception) {
                callback.onLayoutFailed(error.message ?: "无法排版售后明细")
            }
        }
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        scope.launch(Dispatchers.IO) {
            try {
                // The descriptor is closed when use exits, including on exceptions.
                ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                    val prepared = layout ?: throw IOException("打印页面尚未排版")
                    // A page is written when it lies in any requested inclusive range. For
                    // example, ranges 0..1 and 4..4 select pages 0, 1 and 4.
                    prepared.write(
                        output = output,
                        include = { page -> pages.any { page in it.start..it.end } },
                        isCancelled = { cancellationSignal.isCanceled },
                    )
                }
                ensureActive()
                if (cancellationSignal.isCanceled) throw CancellationException()
                callback.onWriteFinished(pages)
            } catch (_: CancellationException) {
                callback.onWriteCancelled()
            } catch (error: Exception) {
                callback.onWriteFailed(error.message ?: "无法生成打印文件")
            }
        }
    }

    override fun onFinish() {
        // After cancel, this scope runs no further layout or write bodies.
        scope.cancel()
        layout = null
    }

    // Converts thousandths of an inch to PostScript points.
    private fun points(mils: Int): Int = (mils * 72.0 / 1000.0).toInt()
}
