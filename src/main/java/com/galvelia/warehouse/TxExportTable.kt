/*
 * Holds a titled export table whose headers come from the column labels.
 */
package com.galvelia.warehouse

internal data class TxExportTable(
    val title: String,
    val columns: List<TxExportColumn>,
    val rows: List<List<String>>,
) {
    val headers: List<String> get() = columns.map { it.label }
}
