/*
 * Names each sales report by title and its relative statistics endpoint.
 */
package com.galvelia.warehouse

internal enum class SalesReport(val title: String, val endpoint: String) {
    Sales("销售统计", "statistics/data.php"),
    Analysis("销售分析表", "statistics/analysis_data.php"),
    Chart("年度同比", "statistics/chart_data.php")
}
