/*
 * Prints supply rows through the Android print framework. onLayout measures a PDF plan off the
 * main thread and stores it in `plan`. onWrite then renders the requested pages from that stored
 * plan. Both callbacks run on a main-thread scope, which onFinish cancels when printing ends.
 */
package com.galvelia.warehouse

import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SupplyPrintAdapter(
    private val document: SupplyExportRows,
    private val fileName: String
) : PrintDocumentAdapter() {
    /**
     * When the caller is already on the main thread, Main.immediate starts the launched block
     * inline, and SupervisorJob stops one failing job from cancelling its siblings.
     */
    private val printing = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Only a layout that was not cancelled sets this, so an onWrite that runs before any layout
     * fails with the "not laid out" message.
     */
    private var plan: SupplyPdfPlan? = null

    override fun onLayout(
        oldAttributes: PrintAttributes,
        newAttributes: PrintAttributes,
        cancellation: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        printing.launch {
            try {
                val result = withContext(Dispatchers.Default) {
                    measureSupplyPdf(document, newAttributes, cancellation)
                }
                // This re-check makes a cancel that arrives during background measurement report
                // as cancelled instead of finished.
                cancellation.throwIfCanceled()
                plan = result
                // The page count is the number of breaks, and the second argument reports changed
                // content whenever the attributes differ.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder(
                        "$fileName.pdf"
                    )
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(result.breaks.size)
                        .build(),
                    oldAttributes != newAttributes
                )
            } catch (_: OperationCanceledException) {
                callback.onLayoutCancelled()
            } catch (error: CancellationException) {
                // Coroutine cancellation from onFinish is rethrown so that it ends the job without
                // reporting a layout failure.
                throw error
            } catch (error: Exception) {
                callback.onLayoutFailed(error.message ?: "无法生成打印版式")
            }
        }
    }

    override fun onWrite(
        ranges: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellation: CancellationSignal,
        callback: WriteResultCallback
    ) {
        printing.launch {
            try {
                // use closes the destination stream before onWriteFinished reports the written
                // pages.
                val written = ParcelFileDescriptor.AutoCloseOutputStream(destination).use { stream ->
                    val printPlan = checkNotNull(plan) { "打印页面未排版" }
                    withContext(Dispatchers.IO) {
                        writeSupplyPdf(document, printPlan, ranges, stream, cancellation)
                    }
                }
                cancellation.throwIfCanceled()
                callback.onWriteFinished(written)
            } catch (_: OperationCanceledException) {
                callback.onWriteCancelled()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                callback.onWriteFailed(error.message ?: "无法生成打印文件")
            }
        }
    }

    override fun onFinish() {
        // Cancelling is final, so this adapter cannot start new work afterwards.
        printing.cancel()
    }
}
