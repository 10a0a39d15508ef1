/*
 * Adds the warehouse home list's items in a fixed order: stock summary and load status, shortcut
 * sections, permission error, then month report, alerts and warehouse overview when data is
 * present.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.lazy.LazyListScope
import java.time.LocalDate
import org.json.JSONObject

internal fun LazyListScope.workbenchItems(
    data: JSONObject?,
    error: String,
    sections: List<Pair<String, List<Operation>>>,
    permissionError: String,
    onViewStock: (StockFilters) -> Unit,
    onViewRecords: (String) -> Unit,
    busy: Boolean,
    loadingPermissions: Boolean,
    onRefresh: () -> Unit,
    onOpenOperation: (Operation) -> Unit,
    onRetryPermissions: () -> Unit,
    date: LocalDate,
    onViewReports: () -> Unit
) {
    // Refresh is enabled only while neither busy nor loading permissions; the stock tap opens with
    // default StockFilters().
    if (data != null) item(key = "stock") { HomeStockSummary(data, { onViewStock(StockFilters()) }, onViewRecords, !busy && !loadingPermissions, onRefresh) }
    // Status appears when data is missing or an error exists, so stale data and its error can show
    // together.
    if (data == null || error.isNotBlank()) item(key = "home-status") { WmsLoadStatus(busy = busy, error = error, onRetry = onRefresh) }
    // Titles serve as item keys, so they must be unique and differ from the fixed keys.
    sections.forEach { (title, shortcuts) -> item(key = title) { QuickOperations(title, shortcuts, onOpenOperation) } }
    if (permissionError.isNotBlank()) item(key = "permission-error") { WmsLoadStatus(busy = false, error = permissionError, onRetry = onRetryPermissions) }
    if (data != null) {
        item(key = "month-report") { MonthMovementCard(data, date.monthValue, onViewReports) }
        val alerts = objects(data.optJSONArray("alerts"))
        // Without "alert_count" the badge falls back to the array size, e.g. three alerts give 3.
        if (alerts.isNotEmpty()) item(key = "alerts") { StockAlerts(alerts, data.optInt("alert_count", alerts.size)) }
        item(key = "warehouses") { WarehouseOverview(objects(data.optJSONArray("warehouses")), onViewStock) }
    }
}
