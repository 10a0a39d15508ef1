package com.galvelia.warehouse

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONObject

// Recomposition wrappers: each re-invokes one of the screen's composables with the same arguments.

private fun openWarehouseStock(onViewStock: (StockFilters) -> Unit, warehouse: StockWarehouse) {
    // Only the warehouse is set; the other filters keep their defaults.
    onViewStock(StockFilters(warehouse = warehouse))
}

@Composable
internal fun renderHomeMovementTile(label: String, value: String, icon: ImageVector, accent: Long, modifier: Modifier, onClick: () -> Unit) {
    // label and value are both String, so swapping them still compiles.
    HomeMovementTile(label, value, icon, Color(accent.toULong()), modifier, onClick)
}

@Composable
internal fun renderHomeStockSummary(data: JSONObject, onViewStock: () -> Unit, onViewRecords: (String) -> Unit, canRefresh: Boolean, onRefresh: () -> Unit) {
    HomeStockSummary(data, onViewStock, onViewRecords, canRefresh, onRefresh)
}

@Composable
internal fun renderMonthMovementCard(overview: JSONObject, month: Int, onOpen: () -> Unit) {
    MonthMovementCard(overview, month, onOpen)
}

@Composable
internal fun renderMovementBar(label: String, value: Long?, peak: Long, color: Long) {
    // value, peak and color are all Long (value nullable), so a swapped order still compiles.
    MovementBar(label, value, peak, Color(color.toULong()))
}

@Composable
internal fun renderQuickOperations(title: String, shortcuts: List<Operation>, onOpen: (Operation) -> Unit) {
    QuickOperations(title, shortcuts, onOpen)
}

@Composable
internal fun renderStockAlerts(alerts: List<JSONObject>, total: Int) {
    StockAlerts(alerts, total)
}

@Composable
internal fun renderWarehouseOverview(warehouses: List<JSONObject>, onViewStock: (StockFilters) -> Unit) {
    WarehouseOverview(warehouses, onViewStock)
}

@Composable
internal fun renderWorkbenchContent(data: JSONObject, busy: Boolean, error: String, onRefresh: () -> Unit, onOpen: (Operation) -> Unit, onViewRecords: (String) -> Unit, onViewStock: (StockFilters) -> Unit, shortcuts: List<Operation>, loadingPermissions: Boolean, permissionError: String, onRetryPermissions: () -> Unit, onViewReports: () -> Unit) {
    // error and permissionError are both String, and onRefresh, onRetryPermissions and
    // onViewReports are all () -> Unit, so swapping any pair here compiles without error.
    WorkbenchContent(data, busy, error, onRefresh, onOpen, onViewStock, onViewRecords, shortcuts, loadingPermissions, permissionError, onRetryPermissions, onViewReports)
}

@Composable
internal fun renderWorkbenchScreen(api: Api, shortcuts: List<Operation>, onExpired: () -> Unit, onOpen: (Operation) -> Unit, onRefreshOperations: () -> Unit, loadingPermissions: Boolean, permissionError: String, onViewRecords: (String) -> Unit, onViewStock: (StockFilters) -> Unit, onViewReports: () -> Unit) {
    // Arguments are positional, and onExpired, onRefreshOperations and onViewReports are all
    // () -> Unit, so a reordered call still compiles but wires the wrong callback. Keep this order
    // matching WorkbenchScreen's parameters.
    WorkbenchScreen(api, shortcuts, onExpired, onOpen, onRefreshOperations, loadingPermissions, permissionError, onViewStock, onViewRecords, onViewReports)
}
