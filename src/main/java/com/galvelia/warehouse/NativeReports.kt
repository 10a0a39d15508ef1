/*
 * Turns a web-style report route into native Compose screens and loads and draws the sales
 * statistics. NativeReports strips the route's path, sends aftermarket paths to their own screens
 * and sends statistics paths to NativeSalesReport, with filters cleaned up from the query string.
 * NativeSalesReport keeps a draft filter that the controls edit and an active filter that is
 * applied on query. The active filter and a reload counter key a LaunchedEffect that calls
 * loadSalesReport. Results are drawn as monthly records, year-over-year month cards or chart
 * sections, depending on the report kind.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import java.math.BigDecimal
import java.time.LocalDate
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Fields searched by the monthly free-text filter; a search term matches a row when any one of
 * these fields contains it.
 */
private val saleColumns = listOf("year_month", "product_code", "warehouse_name", "total_quantity", "total_amount")
@Composable
fun NativeReports(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // Keyed on route, so the Uri is parsed again only when the route string changes.
    val location = remember(route) { Uri.parse(route) }
    // Leading slashes are trimmed, so "/statistics/" and "statistics/" both match; Uri.path leaves
    // out the query string, and a null path becomes "" and falls through to the else branch.
    when (location.path.orEmpty().trimStart('/')) {
        "aftermarket/aftermarket.php" -> NativeAftermarketForm(api, null, onBack, onOpen, onExpired)
        "aftermarket/aftermarket_edit.php" -> NativeAftermarketForm(api, location.getQueryParameter("id").reportId(), onBack, onOpen, onExpired, true)
        "aftermarket/aftermarket_view.php" -> NativeAftermarketDetail(api, location.getQueryParameter("id").reportId(), onBack, onOpen, onExpired)
        "aftermarket/tables_statistics.php" -> NativeAftermarketStatistics(api, onBack, onOpen, onExpired)
        "aftermarket/index.php", "aftermarket/" -> NativeAftermarketList(api, onBack, onOpen, onExpired)
        "statistics/index.php", "statistics/", "statistics/analysis.php", "statistics/chart.php" -> {
            // The path is read again to choose the report kind; both index.php and a bare
            // "statistics/" give Sales.
            val report = when (location.path.orEmpty().trimStart('/')) {
                "statistics/analysis.php" -> SalesReport.Analysis
                "statistics/chart.php" -> SalesReport.Chart
                else -> SalesReport.Sales
            }
            // The result is kept per location, so the same SalesFilters instance survives
            // recomposition; it keys all of NativeSalesReport's state. A year that is not numeric
            // or lies outside 2000..9999 becomes null, so "year=1999" leaves the choice to the
            // loader.
            val query = remember(location) {
                SalesFilters(
                    product = location.getQueryParameter("product_id").reportId(),
                    warehouse = location.getQueryParameter("warehouse_id").reportId(),
                    year = location.getQueryParameter("year")?.toIntOrNull()?.takeIf { it in 2000..9999 },
                )
            }
            NativeSalesReport(api, report, query, onBack, onExpired)
        }
        else -> NativePage("统计报表", onBack) { WmsNotice("统计入口不存在或路径无效。", true) }
    }
}
/**
 * Keeps only a positive Long and writes it out again, so "007" becomes "7", while "0", "-3", "abc"
 * and null all become "", which the pickers show as the "all" entry.
 */
private fun String?.reportId(): String = this?.toLongOrNull()?.takeIf { it > 0 }?.toString().orEmpty()

// Chart reports also merge the comparison data; if that part fails, the main report is still returned.
private suspend fun loadSalesReport(api: Api, report: SalesReport, filters: SalesFilters): SalesResult {
    // Fallback year when the server lists no years, or when the listed years do not include
    // today's year.
    val calendarYear = LocalDate.now().year
    // Only the Analysis report asks for the year list; the other kinds skip this request and end
    // up with an empty analysisYears.
    val analysisYearsJson = if (report == SalesReport.Analysis) {
        api.nativeGet("statistics/get_years.php").optJSONArray("years")
    } else null
    // optInt gives 0 for entries that are not numbers, and the range check drops them; the result
    // is deduplicated and newest first, e.g. [2023, 2024, 2024, "x"] becomes [2024, 2023].
    val analysisYears = (0 until (analysisYearsJson?.length() ?: 0)).mapNotNull { index ->
        analysisYearsJson?.optInt(index)?.takeIf { it in 2000..9999 }
    }.distinct().sortedDescending()
    // With no year requested, Analysis uses today's year if the server lists it, otherwise the
    // newest listed year, otherwise today's year; in 2025 with [2024, 2023] listed this gives
    // 2024.
    val effectiveFilters = if (report == SalesReport.Analysis && filters.year == null) {
        filters.copy(year = calendarYear.takeIf { it in analysisYears } ?: analysisYears.firstOrNull() ?: calendarYear)
    } else filters
    val response = api.nativePost(report.endpoint, effectiveFilters.request())
    // Metadata is read from a nested "meta" object when one is present, otherwise from the top
    // level of the response.
    val meta = response.optJSONObject("meta") ?: response
    val chartYears = meta.optJSONArray("available_years")
    // Chart years come from the main response and only need to be at least 2000; Analysis reuses
    // the get_years list; Sales gets the empty analysisYears.
    val years = if (report == SalesReport.Chart) {
        (0 until (chartYears?.length() ?: 0)).mapNotNull { index ->
            chartYears?.optInt(index)?.takeIf { it >= 2000 }
        }
    } else analysisYears
    val year = when (report) {
        // optInt returns 0 when selected_year is missing, and takeIf turns that into null, which
        // skips the comparison request below.
        SalesReport.Chart -> meta.optInt("selected_year").takeIf { it >= 2000 }
        SalesReport.Analysis -> effectiveFilters.year
        SalesReport.Sales -> null
    }
    var comparisonError = ""
    if (report == SalesReport.Chart && year != null) {
        try {
            // The comparison is requested for the year the server picked for the chart, not the
            // year the user asked for, so both parts describe the same year.
            val comparison = api.nativePost("functions/wx_get_report_data.php", filters.copy(year = year).request())
            addMiniProgramComparison(response, comparison.getJSONObject("data"))
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { throw cause }
        catch (cause: Exception) { comparisonError = "售后、三年出库趋势和年度产品占比暂时无法加载。" }
    }
    // The selected year is added to the year list and the list deduplicated and sorted again, so
    // the year picker always contains the shown year.
    return SalesResult(
        response,
        reportChoices(meta, "product_codes"),
        reportChoices(meta, "warehouse_names"),
        (years + listOfNotNull(year)).distinct().sortedDescending(),
        year,
        comparisonError,
    )
}
@Composable
private fun NativeSalesReport(api: Api, report: SalesReport, initial: SalesFilters, onBack: () -> Unit, onExpired: () -> Unit) {
    // All state is keyed on api, report and initial, so opening a different route starts with a
    // fresh load and fresh filters.
    var result by remember(api, report, initial) { mutableStateOf<SalesResult?>(null) }
    // draft holds unapplied edits from the controls; only active keys the load, so changing a
    // picker fetches nothing until 查询 is pressed.
    var draft by remember(api, report, initial) { mutableStateOf(initial) }
    var active by remember(api, report, initial) { mutableStateOf(initial) }
    var monthlyQuery by remember(api, report, initial) { mutableStateOf("") }
    // Incrementing reload reruns the effect even when active is unchanged, as on retry or when the
    // same filters are queried again.
    var reload by remember(api, report, initial) { mutableIntStateOf(0) }
    var loading by remember(api, report, initial) { mutableStateOf(true) }
    var error by remember(api, report, initial) { mutableStateOf("") }
    fun retry() { reload++ }
    LaunchedEffect(api, report, active, reload) {
        loading = true
        error = ""
        try {
            val loaded = loadSalesReport(api, report, active)
            result = loaded
            // When no year was chosen, the year the loader picked is copied into draft, so the
            // picker shows it and the next query keeps it; a user's choice is not overwritten.
            if (draft.year == null) draft = draft.copy(year = loaded.year)
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "报表加载失败" }
        finally { loading = false }
    }
    val current = result
    // Only Sales filters rows. The query is split on whitespace, and each term must appear,
    // ignoring case, in at least one saleColumns field. For example, "2024 A1" keeps a row whose
    // year_month contains "2024" and whose product_code contains "A1". A blank query keeps every
    // row. Rows are sorted by year_month text, largest first.
    val monthlyRows = remember(current, monthlyQuery) {
        if (report != SalesReport.Sales) emptyList()
        else {
            val terms = monthlyQuery.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
            current?.response?.optJSONArray("data").objects().filter { row ->
                terms.all { term ->
                    saleColumns.any { column -> row.fieldText(column).contains(term, ignoreCase = true) }
                }
            }.sortedWith { left, right -> right.fieldText("year_month").compareTo(left.fieldText("year_month")) }
        }
    }
    // ::retry is passed as the page's refresh action, and loading tells the page when a load is
    // running.
    NativePage(report.title, onBack, ::retry, loading) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {WmsCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The "" key stands for no product filter and comes first, followed by the
                        // products from the last result.
                        val products = mapOf("" to "全部产品") + current?.products.orEmpty()
                        ReportChoice("产品", draft.product, products, Modifier.weight(1f), enabled = !loading) { draft = draft.copy(product = it) }
                        val warehouses = mapOf("" to "全部仓库") + current?.warehouses.orEmpty()
                        ReportChoice("仓库", draft.warehouse, warehouses, Modifier.weight(1f), enabled = !loading) { draft = draft.copy(warehouse = it) }
                    }
                    if (report != SalesReport.Sales) {
                        val currentYear = LocalDate.now().year
                        // Before any years are loaded, the picker offers a single year, either the
                        // draft year or today's year.
                        val years = current?.years.orEmpty().ifEmpty { listOf(draft.year ?: currentYear) }
                        val yearOptions = years.associate { it.toString() to "${it}年" }
                        // The shown year comes from draft first, then from the loaded result, then
                        // from today.
                        val selected = (draft.year ?: current?.year ?: currentYear).toString()
                        ReportChoice("年份", selected, yearOptions, enabled = !loading) { draft = draft.copy(year = it.toIntOrNull()) }
                    } else ReportInput("月份、产品、仓库或数值", monthlyQuery, { monthlyQuery = it }, enabled = !loading)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Reset applies default filters at once and clears the search text; the
                        // reload bump refetches even when the defaults equal the active filters.
                        NativeAction("重置", { draft = SalesFilters(); active = draft; monthlyQuery = ""; reload++ }, enabled = !loading, modifier = Modifier.weight(1f))
                        NativeAction("查询", { active = draft; reload++ }, enabled = !loading, primary = true, modifier = Modifier.weight(1f))
                    }
                }
            } }
            // While loading, or after an error, the status row replaces the report body, even
            // though the previous result is still in state.
            if (loading || error.isNotBlank()) item {WmsLoadStatus(loading, error, ::retry) }
            else if (current == null) item { WmsEmpty("统计报表暂无数据。") }
            else if (report == SalesReport.Sales) {
                // The trailing count is the number of rows left after the text filter, not the
                // server's total.
                item { SectionTitle("月度销售明细", "${monthlyRows.size} 条") }
                if (monthlyRows.isEmpty()) item { WmsEmpty("没有符合条件的统计报表数据。") }
                items(monthlyRows) { row -> SaleRecord(row) }
            } else if (report == SalesReport.Analysis) {
                val rows = current.response.optJSONArray("data").objects()
                // Falls back to today's year when the result has no year, so the section titles
                // always have one.
                val year = current.year ?: LocalDate.now().year
                item { SalesAnalysisTotals(rows, year) }
                item { SectionTitle("月度同比分析", "") }
                if (rows.isEmpty()) item { WmsEmpty("当前条件暂无同比分析。") }
                items(rows) { row -> SalesAnalysisMonth(row, year) }
            } else {
                // A comparison failure is shown above the chart sections, which still draw from
                // the main response.
                if (current.comparisonError.isNotBlank()) item { WmsLoadStatus(false, current.comparisonError, ::retry) }
                item { NativeSalesOverview(current.response) }
                item { NativeSalesTrend(current.response) }
                item { NativeSaleProductMix(current.response) }
                item { NativeSaleWarehouseShare(current.response) }
                item { NativeSaleProductRank(current.response) }
            }
        }
    }
}
@Composable
internal fun SaleRecord(row: JSONObject) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(
                title = row.fieldText("product_code").ifBlank { "未知产品" },
                trailing = row.fieldText("year_month"),
            )
            Text(row.fieldText("warehouse_name").ifBlank { "未知仓库" }, color = muted, fontSize = 13.sp)
            WmsDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                ReportValue("销售量", reportNumber(row.fieldText("total_quantity")), Modifier.weight(1f))
                ReportValue("销售额", reportMoney(row.fieldText("total_amount")), Modifier.weight(1f))
            }
        }
    }
}
/**
 * Adds the parseable values with BigDecimal, so decimal amounts keep their exact digits; blank or
 * non-numeric fields are skipped, and no rows gives "0". toPlainString avoids exponent notation
 * such as "1E+3".
 */
private fun salesAnalysisTotal(rows: List<JSONObject>, name: String): String {
    var amount = BigDecimal.ZERO
    rows.mapNotNull { it.fieldText(name).toBigDecimalOrNull() }
        .forEach { amount = amount.add(it) }
    return amount.toPlainString()
}
@Composable
private fun SalesAnalysisTotals(rows: List<JSONObject>, year: Int) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The trailing text shows the previous year and the shown year, matching the
            // before/after columns of each comparison row.
            SectionTitle("年度合计", "${year - 1} / $year")
            ReportComparison(
                "销售量",
                reportNumber(salesAnalysisTotal(rows, "last_total_quantity")),
                reportNumber(salesAnalysisTotal(rows, "total_quantity")),
            )
            ReportComparison(
                "销售额",
                reportMoney(salesAnalysisTotal(rows, "last_total_amount")),
                reportMoney(salesAnalysisTotal(rows, "total_amount")),
            )
            ReportComparison(
                "利润",
                reportMoney(salesAnalysisTotal(rows, "last_total_profit")),
                reportMoney(salesAnalysisTotal(rows, "total_profit")),
            )
        }
    }
}
@Composable
internal fun SalesAnalysisMonth(row: JSONObject, year: Int) {
    val quantityDifference = row.fieldText("quantity_difference")
    val lastQuantity = row.fieldText("last_total_quantity").toBigDecimalOrNull()
    // The change rate is shown only when last year's quantity is a nonzero number. When last
    // year's quantity is 0 or blank, an empty string goes to reportPercent.
    val quantityChange = row.fieldText("quantity_change_rate")
        .takeIf { lastQuantity != null && lastQuantity.signum() != 0 }.orEmpty()
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            SectionTitle("${row.fieldText("month")} 月", "${year - 1} → $year")
            ReportComparison(
                "销售量",
                reportNumber(row.fieldText("last_total_quantity")),
                reportNumber(row.fieldText("total_quantity")),
            )
            ReportComparison(
                "销售额",
                reportMoney(row.fieldText("last_total_amount")),
                reportMoney(row.fieldText("total_amount")),
            )
            ReportComparison(
                "利润",
                reportMoney(row.fieldText("last_total_profit")),
                reportMoney(row.fieldText("total_profit")),
            )
            WmsDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ReportValue(
                    "销量差异",
                    reportNumber(quantityDifference),
                    Modifier.weight(1f),
                    reportChangeColor(quantityDifference),
                )
                ReportValue(
                    "销量同比",
                    reportPercent(quantityChange),
                    Modifier.weight(1f),
                    reportChangeColor(quantityChange),
                )
            }
        }
    }
}
@Composable
fun ReportComparison(label: String, before: String, after: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label column has weight .72 against 1 for each value column; the earlier value is
        // muted, and the later value is drawn in ink and semibold.
        Text(label, color = muted, fontSize = 13.sp, modifier = Modifier.weight(.72f))
        Text(before, color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(
            after,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
    }
}
