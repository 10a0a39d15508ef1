/*
 * Lays out string rows as a wrapped six-column table split across fixed-size pages, and then draws
 * those pages into an Android PdfDocument. The constructor does all the measuring: it computes
 * column widths and a header row, wraps each source row with StaticLayout, and fills the pages
 * list. A row taller than one page body is broken into several rows first. write only reads that
 * prepared pages list and renders each selected page with a title, the repeated header, shaded
 * rows and a footer.
 */
package com.galvelia.warehouse

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import java.util.concurrent.CancellationException

/**
 * The cancelled check runs once per source row while the constructor builds pages, so creating the
 * table can itself throw CancellationException.
 */
internal class AftermarketPdfTable(
    table: List<List<String>>,
    private val width: Int,
    private val height: Int,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
    private val cancelled: () -> Boolean = { false }
) {
    private val padding = 5f
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f
        color = Color.rgb(30, 42, 57)
    }
    private val headingPaint = TextPaint(textPaint).apply { typeface = Typeface.DEFAULT_BOLD }
    // The proportions are scaled to the width between the margins with integer division, and each
    // width is at least 14. For example, a width of 842 with 36-point side margins gives 770, and
    // the 305 share becomes 305*770/782 = 300, so the columns can total a little less than the
    // content width.
    private val columnWidths = listOf(113, 82, 52, 102, 305, 128).let { proportions ->
        val contentWidth = (width - left - right).coerceAtLeast(1)
        proportions.map { (it * contentWidth / proportions.sum()).coerceAtLeast(14) }
    }
    private val header = layoutRow(aftermarketHeaders, headingPaint)
    private val pages = mutableListOf<MutableList<RowLayout>>()
    val pageCount: Int get() = pages.size

    init {
        // The body height leaves out the margins, a fixed 44 points and the header row, which
        // repeats on every page, and it never drops below 30.
        val bodyHeight = (height - bottom - top - 44 - header.height).coerceAtLeast(30f)
        var available = bodyHeight
        pages.add(mutableListOf())
        table.forEach { source ->
            if (cancelled()) throw CancellationException()
            val row = layoutRow(source)
            val segments = if (row.height <= bodyHeight) listOf(row) else splitTallRow(row, bodyHeight)
            segments.forEach { segment ->
                if (segment.height > available && pages.last().isNotEmpty()) {
                    pages.add(mutableListOf())
                    available = bodyHeight
                }
                pages.last() += segment
                available -= segment.height
            }
        }
    }

    private fun layoutRow(
        values: List<CharSequence>,
        paint: TextPaint = textPaint
    ): RowLayout {
        // Columns past the end of values get empty text, and each cell wraps at its column width
        // minus the padding on both sides.
        val cells = columnWidths.mapIndexed { index, columnWidth ->
            val text = values.getOrElse(index) { "" }
            StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                paint,
                (columnWidth - padding * 2).toInt().coerceAtLeast(1)
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(true)
                .build()
        }
        return RowLayout(cells, (cells.maxOfOrNull(StaticLayout::getHeight) ?: 0) + padding * 2)
    }

    // Breaks a row taller than the page body into consecutive rows, each taking as many lines per cell as fit.
    private fun splitTallRow(row: RowLayout, bodyHeight: Float): List<RowLayout> {
        val usable = bodyHeight - padding * 2
        val starts = IntArray(row.cells.size)
        val result = mutableListOf<RowLayout>()
        // starts keeps the next unread line for each column, and each pass makes one segment until
        // every column's lines are used up.
        while (row.cells.indices.any { starts[it] < row.cells[it].lineCount }) {
            val values = row.cells.mapIndexed { column, layout ->
                val start = starts[column]
                if (start >= layout.lineCount) return@mapIndexed ""
                var end = start
                while (end < layout.lineCount) {
                    // This measures from the top of the first taken line to the bottom of the
                    // candidate line, so a segment holds only the lines that fit within the body
                    // minus the padding.
                    val height = layout.getLineBottom(end) - layout.getLineTop(start)
                    if (height > usable) break
                    end++
                }
                // Each pass takes at least one line, so a single line taller than the usable
                // height still moves forward and becomes its own segment.
                if (end == start) end++
                starts[column] = end
                // This takes the source text of the chosen lines and drops trailing line breaks so
                // the relaid cell gets no extra empty line; layoutRow then wraps each piece again.
                layout.text.subSequence(layout.getLineStart(start), layout.getLineEnd(end - 1))
                    .trimEnd('\r', '\n')
            }
            result += layoutRow(values)
        }
        return result
    }

    fun write(
        output: OutputStream,
        include: (Int) -> Boolean = { true },
        isCancelled: () -> Boolean = cancelled
    ) {
        val document = PdfDocument()
        try {
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            val title = TextPaint(headingPaint).apply { textSize = 16f }
            val tableRight = left + columnWidths.sum().toFloat()
            pages.forEachIndexed { pageIndex, rows ->
                if (isCancelled()) throw CancellationException()
                // Pages that are skipped still number the other pages by their own index, and the
                // footer always shows the full pageCount.
                if (!include(pageIndex)) return@forEachIndexed
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(width, height, pageIndex + 1).create()
                )
                try {
                    page.canvas.drawColor(Color.WHITE)
                    page.canvas.drawText("售后明细", left.toFloat(), top + 14f, title)
                    var y = top + 26f
                    val allRows = listOf(header) + rows
                    allRows.forEachIndexed { index, row ->
                        fill.color = when {
                            index == 0 -> Color.rgb(225, 235, 248)
                            index % 2 == 0 -> Color.rgb(246, 249, 253)
                            else -> Color.WHITE
                        }
                        page.canvas.drawRect(left.toFloat(), y, tableRight, y + row.height, fill)
                        var x = left.toFloat()
                        row.cells.forEachIndexed { cellIndex, layout ->
                            page.canvas.save()
                            page.canvas.translate(x + padding, y + padding)
                            layout.draw(page.canvas)
                            page.canvas.restore()
                            x += columnWidths[cellIndex]
                        }
                        y += row.height
                    }
                    page.canvas.drawText(
                        "第 ${pageIndex + 1} / $pageCount 页",
                        left.toFloat(),
                        (height - bottom - 2).toFloat(),
                        textPaint
                    )
                } finally {
                    // finishPage runs even when drawing throws, so no page is left open before the
                    // document is closed.
                    document.finishPage(page)
                }
            }
            // The output stream receives the document only after every selected page is finished.
            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    private data class RowLayout(val cells: List<StaticLayout>, val height: Float)
}
