/*
 * Each section reads its own key of the report with opt calls, so a missing object or array gives
 * blank values or an empty section. Numbers are formatted through SalesMetric and the report
 * helpers. The product mix and warehouse share go through ShareCard, which sums the values, orders
 * the rows largest first, and draws each share as a filled bar.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

// Sections of the yearly comparison (statistics/chart.php): the year against the one before, the
// three-year monthly trend, the product mix, the warehouse shares and the product rank.

/** A notice line; an error takes the danger colour. */
@Composable
fun WmsNotice(text: String, error: Boolean = false) = NativeNotice(text, if (error) danger else blue)

/** summary: each metric of the previous year against the selected one, with its change. */
@Composable
fun NativeSalesOverview(report: JSONObject) {
    // current, last and yoy are read from the same summary and can each be null when it lacks
    // them.
    val summary = report.optJSONObject("summary")
    val current = summary?.optJSONObject("current")
    val last = summary?.optJSONObject("last")
    val yoy = summary?.optJSONObject("yoy")
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            SectionTitle("年度概览", "${fieldText(summary, "last_year")} / ${fieldText(summary, "year")}")
            // Each metric shows last year against the selected year, then the yoy change for the
            // same key. That change is coloured with the good direction reversed only for
            // AfterSales.
            SalesMetric.entries.forEach { metric ->
                ReportComparison(metric.label, metric.format(fieldText(last, metric.key)), metric.format(fieldText(current, metric.key)))
                val change = fieldText(yoy, metric.key)
                // A fall in after-sales is the good direction.
                Text("${metric.selector}同比 ${reportPercent(change)}", color = reportChangeColor(change, metric != SalesMetric.AfterSales), fontSize = 12.sp)
            }
            // Profit margin is compared as two percentages and has no yoy line.
            ReportComparison("利润率", reportPercent(fieldText(last, "profit_margin")), reportPercent(fieldText(current, "profit_margin")))
        }
    }
}

/** monthly: order quantities of the three years and the after-sales of the selected one, month by month. */
@Composable
fun NativeSalesTrend(report: JSONObject) {
    val summary = report.optJSONObject("summary")
    // A month entry can be null, and then every value in its row is read as null before
    // formatting.
    val months = annualReportMonths(report)
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank earlier year shows as a dash.
            SectionTitle("三年出库趋势", "${fieldText(summary, "earlier_year").ifBlank { "—" }} / ${fieldText(summary, "last_year")} / ${fieldText(summary, "year")}")
            // The header row is drawn muted and the data rows in ink.
            TrendRow("月份", "前年", "去年", "今年", "售后", muted)
            // The month label comes from reportMonthNumbers at the same index as the entry.
            months.forEachIndexed { index, month ->
                TrendRow(
                    "${reportMonthNumbers[index]}月",
                    SalesMetric.Quantity.formatPoint(month?.opt("earlier_quantity").reportDecimalOrNull()),
                    SalesMetric.Quantity.formatPoint(month?.optJSONObject("last")?.opt("quantity").reportDecimalOrNull()),
                    SalesMetric.Quantity.formatPoint(month?.optJSONObject("current")?.opt("quantity").reportDecimalOrNull()),
                    SalesMetric.AfterSales.formatPoint(month?.optJSONObject("current")?.opt("after_sales").reportDecimalOrNull()),
                    ink,
                )
            }
        }
    }
}

@Composable
private fun TrendRow(month: String, earlier: String, last: String, current: String, afterSales: String, color: androidx.compose.ui.graphics.Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The month column gets weight 0.6 against 1 for each of the four value columns.
        Text(month, color = muted, fontSize = 12.sp, modifier = Modifier.weight(.6f))
        listOf(earlier, last, current, afterSales).forEach { Text(it, color = color, fontSize = 12.sp, modifier = Modifier.weight(1f)) }
    }
}

/** annual_product_mix (merged from the comparison): each product's order quantity and share of the year. */
@Composable
fun NativeSaleProductMix(report: JSONObject) {
    // Rows whose value does not read as a decimal are dropped.
    val rows = report.optJSONArray("annual_product_mix").objects()
        .mapNotNull { row -> row.opt("value").reportDecimalOrNull()?.let { row.fieldText("name") to it } }
    ShareCard("年度产品占比", rows, SalesMetric.Quantity)
}

/** warehouse_share: each warehouse's sales amount and share of the year. */
@Composable
fun NativeSaleWarehouseShare(report: JSONObject) {
    // Rows without a decimal amount are dropped, and a blank warehouse name shows as "未知仓库".
    val rows = report.optJSONArray("warehouse_share").objects()
        .mapNotNull { row -> row.opt("amount").reportDecimalOrNull()?.let { row.fieldText("warehouse_name").ifBlank { "未知仓库" } to it } }
    ShareCard("仓库销售占比", rows, SalesMetric.Amount)
}

/** product_rank: products by sales amount, largest first. */
@Composable
fun NativeSaleProductRank(report: JSONObject) {
    // Products are shown in the order received, and the position plus one is the rank shown.
    val rows = report.optJSONArray("product_rank").objects()
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            SectionTitle("产品销售排行", "${rows.size} 个产品")
            if (rows.isEmpty()) Text(REPORT_NO_DATA, color = muted, fontSize = 13.sp)
            rows.forEachIndexed { index, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Text("${index + 1}", color = blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Column(Modifier.weight(1f)) {
                        // A blank product code shows as "未知产品".
                        Text(row.fieldText("product_code").ifBlank { "未知产品" }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(row.fieldText("product_name"), color = muted, fontSize = 12.sp)
                    }
                    ReportValue("销售额", reportMoney(row.fieldText("amount")))
                    ReportValue("销售量", reportNumber(row.fieldText("quantity")))
                }
            }
        }
    }
}

/** Rows with their share of the positive total as a bar; with no total every bar stays empty. */
@Composable
private fun ShareCard(title: String, rows: List<Pair<String, BigDecimal>>, metric: SalesMetric) {
    // The total is the plain sum of all values, so negative values lower it.
    val total = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.second }
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle(title, metric.label)
            if (rows.isEmpty()) Text(REPORT_NO_DATA, color = muted, fontSize = 13.sp)
            // Rows are shown largest first, and equal values keep their input order because the
            // sort is stable.
            rows.sortedByDescending { it.second }.forEach { (name, value) ->
                val share = if (total.signum() > 0) value.divide(total, 4, RoundingMode.HALF_UP).coerceIn(BigDecimal.ZERO, BigDecimal.ONE) else BigDecimal.ZERO
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(name, Modifier.weight(1f), color = ink, fontSize = 14.sp)
                        // The percent text is the share times 100, passed to reportPercent as a
                        // plain string.
                        Text("${metric.format(value.toPlainString())} · ${reportPercent((share * BigDecimal(100)).toPlainString())}", color = muted, fontSize = 12.sp)
                    }
                    Box(Modifier.fillMaxWidth().height(6.dp).background(control, RoundedCornerShape(3.dp))) {
                        // The inner bar fills the share's fraction of the track width.
                        Box(Modifier.fillMaxWidth(share.toFloat()).fillMaxHeight().background(blue, RoundedCornerShape(3.dp)))
                    }
                }
            }
        }
    }
}
