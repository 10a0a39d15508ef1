/*
 * Loads report JSON from the API and renders it as a scrolling Compose list with two views: a
 * business dashboard and a warehouse stock dashboard. WarehouseReportsScreen owns the loading
 * state. It decides which view is active, fetches the matching endpoint and converts failures into
 * an error string or a session-expiry callback. It then passes everything to
 * WarehouseReportsContent, which is stateless and only turns data, busy and error into list items.
 * A refresh re-runs the fetch and asks the caller to reload permissions in the same tap.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.util.concurrent.CancellationException

import org.json.JSONObject

import top.yukonga.miuix.kmp.basic.Text

@Composable
fun WarehouseReportsScreen(
    api: Api,
    businessAllowed: Boolean,
    loadingPermissions: Boolean,
    permissionError: String,
    onRefreshPermissions: () -> Unit,
    onOpenAnnual: () -> Unit,
    onViewStock: (StockFilters) -> Unit,
    onExpired: () -> Unit,
) {
    // Stores whether the warehouse segment was picked, not whether business was picked, so the
    // default is the business view whenever it is allowed. rememberSaveable keeps the choice
    // across recreation.
    var warehouseSelected by rememberSaveable { mutableStateOf(false) }
    // For example, allowed=true and selected=false gives business; allowed=false gives warehouse
    // no matter what selected holds.
    val business = businessAllowed && !warehouseSelected
    // Keyed on api and business, so switching views resets data to null, busy to true and error to
    // empty. The new layout therefore never shows the other view's JSON while its own request
    // runs.
    var data by remember(api, business) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(api, business) { mutableStateOf(true) }
    var error by remember(api, business) { mutableStateOf("") }
    // Only serves as a LaunchedEffect key; each increment forces a fetch even when api and
    // business are unchanged.
    var refresh by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running fetch and starts a new one for the current view.
    LaunchedEffect(api, business, refresh) {
        busy = true
        error = ""
        try {
            // The business view calls the native report endpoint; the warehouse view uses the
            // dashboard call.
            data = if (business) api.nativeGet("dashboards/report.php") else api.dashboard()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation caused by a key change reaches the coroutine machinery
            // instead of being shown as a load error.
            throw cancelled
        } catch (expired: SessionExpired) {
            // Expiry is handed to the caller and leaves error blank, so no error message is shown
            // for it.
            onExpired()
        } catch (failure: ApiFailure) {
            // Only a 403 clears data, and its message depends on the active view. Other failures
            // keep any data already loaded.
            if (failure.status == 403) {
                data = null
                error = if (business) "当前账号没有经营报表权限，可查看仓储报表" else "当前账号没有仓储报表权限"
            } else {
                error = failure.message ?: "报表加载失败"
            }
        } catch (failure: Exception) {
            // Catches whatever the earlier clauses did not, falling back to a fixed message when
            // the exception has none.
            error = failure.message ?: "报表加载失败"
        } finally {
            // Runs on success, failure and expiry alike, so the spinner never stays on after a
            // finished attempt.
            busy = false
        }
    }
    WarehouseReportsContent(
        data = data,
        business = business,
        businessAllowed = businessAllowed,
        busy = busy,
        error = error,
        permissionError = permissionError,
        loadingPermissions = loadingPermissions,
        onSelectBusiness = { warehouseSelected = !it },
        onRefresh = {
            refresh++
            onRefreshPermissions()
        },
        onOpenAnnual = onOpenAnnual,
        onViewStock = onViewStock,
    )
}

/**
 * Has defaults for everything except data and the two view flags, so it can be composed with fixed
 * JSON. Items appear in this order: status rows, then the annual link, then the report cards.
 */
@Composable
fun WarehouseReportsContent(
    data: JSONObject?,
    business: Boolean,
    businessAllowed: Boolean,
    busy: Boolean = false,
    error: String = "",
    permissionError: String = "",
    loadingPermissions: Boolean = false,
    onSelectBusiness: (Boolean) -> Unit = {},
    onRefresh: () -> Unit = {},
    onOpenAnnual: () -> Unit = {},
    onViewStock: (StockFilters) -> Unit = {},
) {
    // Read on each composition and used for the month and year shown in titles and passed to the
    // monthly movement card.
    val today = LocalDate.now()
    // The refresh button is disabled while either the report or the permissions are loading.
    val refreshBusy = busy || loadingPermissions
    Column(Modifier.fillMaxSize()) {
        // Without business permission the toggle row is omitted. Its refresh button then moves
        // into the stock card title instead (see the else branch below).
        if (businessAllowed) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                WmsSegmentedControl(
                    labels = listOf("经营概览", "仓储报表"),
                    selected = if (business) 0 else 1,
                    onSelect = { onSelectBusiness(it == 0) },
                    modifier = Modifier.weight(1f),
                )
                WmsRefreshButton("刷新报表", !refreshBusy, onRefresh)
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = if (businessAllowed) 8.dp else 0.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (permissionError.isNotBlank()) item(key = "permission-status") { WmsLoadStatus(false, permissionError, onRefresh) }
            // Covers both loading and error states; WmsLoadStatus receives busy to tell them
            // apart, with onRefresh as the retry.
            if (busy || error.isNotBlank()) item(key = "report-status") { WmsLoadStatus(busy, error, onRefresh) }
            // Shown in business mode even while loading or before data arrives; it is hidden only
            // when an error is present.
            if (business && error.isBlank()) item(key = "annual-link") {
                AnnualReportEntry(onOpenAnnual)
            }
            // Renders nothing. It appears when there is no data, no load and no error, for example
            // after a session expiry.
            if (data == null && !busy && error.isBlank()) item(key = "empty") { }
            if (data != null) {
                if (business) {
                    item(key = "business-summary") { BusinessReportSummary(data, today) }
                    // The null-safe chain passes null to DashboardMonthly when order_Sales or its
                    // data array is absent.
                    item(key = "monthly") { DashboardMonthly(data.optJSONObject("order_Sales")?.optJSONArray("data")) }
                    item(key = "weekly") { DashboardWeek(data.optJSONArray("dailySales"), data.optJSONObject("totals")) }
                    item(key = "category") { DashboardCategoryMix(data) }
                } else {
                    item(key = "stock-summary") {
                        // stock may be missing; orEmpty then hands reportNumber an empty string
                        // instead of null.
                        val stock = data.optJSONObject("stock")
                        WmsCard {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                if (businessAllowed) {
                                    SectionTitle("在库概况")
                                } else {
                                    SectionTitle(
                                        "在库概况",
                                        action = {
                                            WmsRefreshButton("刷新报表", !refreshBusy, onRefresh)
                                        },
                                    )
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                    ReportValue("库存总量", reportNumber(stock?.fieldText("total").orEmpty()), Modifier.weight(1f))
                                    ReportValue("有货品项", reportNumber(stock?.fieldText("sku").orEmpty()), Modifier.weight(1f))
                                    // The alert count is read from the top level of the report,
                                    // not from the stock object.
                                    ReportValue("库存预警", reportNumber(data.fieldText("alert_count")), Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    item(key = "warehouse-monthly") {
                        MonthMovementCard(
                            data,
                            month = today.monthValue,
                        )
                    }
                    item(key = "warehouse-detail") {
                        // optJSONArray yields null when warehouses is absent, and that result goes
                        // straight into objects().
                        WarehouseOverview(data.optJSONArray("warehouses").objects(), onViewStock)
                    }
                }
            }
        }
    }
}

@Composable
private fun AnnualReportEntry(onOpenAnnual: () -> Unit) {
    // Zero card padding lets the clickable row fill the whole card, so the 13dp inset is inside
    // the tap area.
    WmsCard(contentPadding = PaddingValues(0.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onOpenAnnual)
                .padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Outlined.QueryStats, blue, 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("年度同比", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("按年份、产品、仓库筛选", color = muted, fontSize = 12.sp)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(22.dp), tint = blue)
        }
    }
}

@Composable
private fun BusinessReportSummary(report: JSONObject, today: LocalDate) {
    // Without a totals object the whole card is skipped.
    val totals = report.optJSONObject("totals") ?: return
    // Saved, so the month or year choice survives recreation separately from the view selection
    // above.
    var annual by rememberSaveable { mutableStateOf(false) }
    // The label describes the comparison shown under each KPI. In month mode some fields are
    // month-over-month, in year mode all are year-over-year.
    val changeLabel = if (annual) "同比" else "环比"
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("经营指标", if (annual) "${today.year}年" else "${today.monthValue}月")
            WmsSegmentedControl(
                labels = listOf("本月", "本年"),
                selected = if (annual) 1 else 0,
                onSelect = { annual = it == 1 },
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This tile keeps the year-over-year label in both modes; in month mode it reads
                // monthQtyYoY.
                BusinessKpi(
                    "订单出库量",
                    totals.fieldText(if (annual) "currentYearTotal" else "currentMonthQuantity"),
                    "同比",
                    totals.fieldText(if (annual) "orderYoY" else "monthQtyYoY"),
                    Modifier.weight(1f),
                )
                BusinessKpi(
                    "销售额",
                    totals.fieldText(if (annual) "currentYearSales" else "currentMonthSales"),
                    changeLabel,
                    if (annual) totals.fieldText("salesYoY") else report.fieldText("sales_mom_percent"),
                    Modifier.weight(1f),
                    money = true,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BusinessKpi(
                    "利润",
                    totals.fieldText(if (annual) "currentYearProfit" else "currentMonthProfit"),
                    changeLabel,
                    totals.fieldText(if (annual) "profitYoY" else "monthProfitMoM"),
                    Modifier.weight(1f),
                    money = true,
                )
                BusinessKpi(
                    "售后金额",
                    totals.fieldText(if (annual) "currentYearAfterSales" else "currentMonthAfterSales"),
                    changeLabel,
                    totals.fieldText(if (annual) "afterSalesYoY" else "monthAfterSalesMoM"),
                    Modifier.weight(1f),
                    money = true,
                    increasingIsGood = false,
                )
            }
        }
    }
}

/**
 * Formats value through reportMoney or reportNumber depending on money. It then joins changeLabel
 * with reportPercent(change) and colours that line from the raw change string.
 */
@Composable
private fun BusinessKpi(
    label: String,
    value: String,
    changeLabel: String,
    change: String,
    modifier: Modifier,
    money: Boolean = false,
    increasingIsGood: Boolean = true,
) {
    Column(
        modifier
            .background(control.copy(alpha = 0.5f), RoundedCornerShape(11.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(
            if (money) reportMoney(value) else reportNumber(value),
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        )
        Text(
            "$changeLabel ${reportPercent(change)}",
            color = reportChangeColor(change, increasingIsGood),
            fontSize = 11.sp,
        )
    }
}
