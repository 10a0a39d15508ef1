/*
 * Lists the export and output choices, each with a Chinese label.
 */
package com.galvelia.warehouse

internal enum class TxExportFormat(val label: String) {
    Csv("保存 CSV"),
    Excel("保存 Excel"),
    Pdf("保存 PDF"),
    Print("系统打印"),
    Copy("复制表格"),
}
