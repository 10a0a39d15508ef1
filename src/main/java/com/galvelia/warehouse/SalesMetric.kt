/*
 * Lists the four sales metrics, each with a dashboard id, JSON key and label, where selector falls
 * back to label.
 */
package com.galvelia.warehouse

import java.math.BigDecimal

internal enum class SalesMetric(
    val dashboardId: String,
    val key: String,
    val label: String,
    val selector: String = label
) {
    Quantity("1", "quantity", "订单出库量", "出库量"),
    Amount("2", "amount", "销售额"),
    Profit("3", "profit", "利润"),
    AfterSales("4", "after_sales", "售后金额", "售后");

    /**
     * Only Quantity shows its selector on the dashboard.
     */
    val dashboardLabel: String get() = if (this == Quantity) selector else label

    /**
     * Quantity is formatted through reportNumber and the others through reportMoney; a null point
     * shows the no-data text.
     */
    fun format(value: String): String =
        if (this == Quantity) reportNumber(value) else reportMoney(value)

    fun formatPoint(value: BigDecimal?): String =
        value?.let { format(it.toString()) } ?: REPORT_NO_DATA
}
