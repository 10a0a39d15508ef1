package com.galvelia.warehouse

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class MasterPrintAdapter(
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
        // A page index is kept if any requested range holds it, with both ends inclusive. For
        // example, ranges 0–1 and 3–3 over five pages select 0, 1 and 3.
        val selected = pages.indices.filter { page -> ranges.any { it.start <= page && page <= it.end } }
        // Writing runs on the IO dispatcher, so onWrite returns before the PDF is done.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An empty selection makes require throw inside use. The stream still closes, and
                // the catch reports the failure.
                ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                    require(selected.isNotEmpty())
                    writeMasterPdf(title, pages, output, selected, signal)
                }
                // Cancellation is checked after writing, so a cancelled job never reports
                // finished.
                if (signal.isCanceled) callback.onWriteCancelled()
                else callback.onWriteFinished(selected.map { PageRange(it, it) }.toTypedArray())
            } catch (_: Exception) {
                if (signal.isCanceled) callback.onWriteCancelled() else callback.onWriteFailed("无法生成打印文件")
            }
        }
    }
}
