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
internal fun renderWorkbenchContent(data: JSONObject, canRefresh: Boolean, title: String, onRefresh: () -> Unit, onOpen: (Operation) -> Unit, onViewRecords: (String) -> Unit, onViewStock: (StockFilters) -> Unit, shortcuts: List<Operation>, flag: Boolean, subtitle: String, onA: () -> Unit, onB: () -> Unit) {
    // title and subtitle are both String, and onRefresh, onA and onB are all () -> Unit, so
    // swapping any pair here compiles without error.
    WorkbenchContent(data, canRefresh, title, onRefresh, onOpen, onViewStock, onViewRecords, shortcuts, flag, subtitle, onA, onB)
}

@Composable
internal fun renderWorkbenchScreen(api: Api, shortcuts: List<Operation>, onA: () -> Unit, onOpen: (Operation) -> Unit, onB: () -> Unit, canRefresh: Boolean, title: String, onViewRecords: (String) -> Unit, onViewStock: (StockFilters) -> Unit, onC: () -> Unit) {
    // Arguments are positional, and onA, onB and onC are all () -> Unit, so a reordered call still
    // compiles but wires the wrong callback. Keep this order matching WorkbenchScreen's
    // parameters.
    WorkbenchScreen(api, shortcuts, onA, onOpen, onB, canRefresh, title, onViewStock, onViewRecords, onC)
}
