/*
 * Export and output choices; Copy and Print keep the empty default extension.
 */
package com.galvelia.warehouse

internal enum class AftermarketExport(val label: String, val extension: String = "") {
    Csv("CSV", "csv"),
    Excel("Excel", "xlsx"),
    Pdf("PDF", "pdf"),
    Copy("复制"),
    Print("打印")
}
