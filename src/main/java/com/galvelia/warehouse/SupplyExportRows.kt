/*
 * Holds an export table and renders it as tab-separated clipboard text, headers first, then one
 * line per row.
 */
package com.galvelia.warehouse

internal data class SupplyExportRows(
    val title: String,
    val columns: List<SupplyColumn>,
    val rows: List<List<String>>,
) {
    val headers: List<String>
        get() = columns.map { it.label }

    fun clipboardText(): String =
        buildString {
            appendRow(headers)
            rows.forEach { row ->
                append('\n')
                appendRow(row)
                // Size is checked after each row is appended, so the text can pass 200,000
                // characters by one row before the error is thrown.
                require(length <= 200_000) { "记录太多无法一次复制，请导出 CSV 或 Excel。" }
            }
        }

    private fun StringBuilder.appendRow(row: List<String>) {
        row.forEachIndexed { index, value ->
            if (index > 0) append('\t')
            // Tabs and line breaks become spaces so a cell cannot break the row or column layout.
            val safe = value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ')
            // Non-numeric cells that a spreadsheet would read as a formula get a leading quote.
            if (safe.trimStart().firstOrNull() in listOf('=', '+', '-', '@') &&
                safe.trim().toBigDecimalOrNull() == null
            ) {
                append('\'')
            }
            append(safe)
        }
    }
}
