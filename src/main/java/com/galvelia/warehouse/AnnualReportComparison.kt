/*
 * Merges after-sales figures and older-year order quantities from a comparison object into an
 * annual sales report. The report's monthly rows are rebuilt with current, last and change_rate
 * groups, and the summary gets totals and a year-over-year rate. Decimals are written as plain
 * strings, and a missing value is written as JSON null.
 */
package com.galvelia.warehouse

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

internal fun addMiniProgramComparison(sales: JSONObject, comparison: JSONObject) {
    val summary = sales.getJSONObject("summary"); val year = summary.getInt("year")
    val months = annualReportMonths(sales)
    val current = reportMonthValues(comparison.optJSONObject("afterSales")?.optJSONArray("current"))
    val last = reportMonthValues(comparison.optJSONObject("afterSales")?.optJSONArray("last"))
    // Older quantities come from the orders key named for two years before the summary year, for
    // example y2022 in a 2024 report.
    val olderYear = year - 2; val older = reportMonthValues(comparison.optJSONObject("orders")?.optJSONArray("y$olderYear"))
    val monthly = JSONArray()
    months.forEachIndexed { i, row ->
        val item = row ?: JSONObject().put("month", reportMonthNumbers[i]); val c = current[i]; val l = last[i]
        item.monthGroup("current").putDecimal("after_sales", c)
        item.monthGroup("last").putDecimal("after_sales", l)
        item.monthGroup("change_rate").putDecimal("after_sales", comparisonRate(c, l))
        item.putDecimal("earlier_quantity", older[i])
        monthly.put(item)
    }
    // Replaces any monthly array already in the report.
    sales.put("monthly", monthly)
    // A total is null when any month is missing, which also makes the summary rate null.
    val currentTotal = current.completeTotal(); val lastTotal = last.completeTotal()
    summary.monthGroup("current").putDecimal("after_sales", currentTotal)
    summary.monthGroup("last").putDecimal("after_sales", lastTotal)
    summary.monthGroup("yoy").putDecimal("after_sales", comparisonRate(currentTotal, lastTotal))
    summary.put("earlier_year", olderYear); comparison.optJSONArray("pie")?.let { sales.put("annual_product_mix", it) }
}

/**
 * Returns the existing nested object, or creates and attaches one, so repeated calls write into
 * the same group.
 */
private fun JSONObject.monthGroup(name: String): JSONObject = optJSONObject(name) ?: JSONObject().also { put(name, it) }

private fun JSONObject.putDecimal(name: String, value: BigDecimal?) = put(name, value?.toPlainString() ?: JSONObject.NULL)

/**
 * Returns null instead of a partial sum when any entry is null; an empty list sums to zero.
 */
private fun List<BigDecimal?>.completeTotal(): BigDecimal? {
    val values = filterNotNull(); if (values.size != size) return null
    return values.fold(BigDecimal.ZERO, BigDecimal::add)
}

/**
 * Gives the percentage change rounded HALF_UP to two places, dividing by the absolute previous
 * value so that growth from a negative base stays positive. For 150 against 120, the difference 30
 * becomes 3000, and 3000 divided by 120 gives 25.00. A zero base gives 0 only when both values are
 * zero, and null otherwise.
 */
private fun comparisonRate(value: BigDecimal?, previous: BigDecimal?) = when {
    value == null || previous == null -> null
    previous.signum() == 0 -> if (value.signum() == 0) BigDecimal.ZERO else null
    else -> value.subtract(previous).movePointRight(2).divide(previous.abs(), 2, RoundingMode.HALF_UP)
}
