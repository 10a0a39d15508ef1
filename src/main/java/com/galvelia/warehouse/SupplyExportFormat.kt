/*
 * Export targets; suffix is a file extension, empty for print and copy.
 */
package com.galvelia.warehouse

enum class SupplyExportFormat(val label: String, val suffix: String = "") {
    PRINT("打印"),
    CSV("CSV 文件", "csv"),
    EXCEL("Excel 表格", "xlsx"),
    PDF("PDF 文件", "pdf"),
    COPY("复制数据"),
}
