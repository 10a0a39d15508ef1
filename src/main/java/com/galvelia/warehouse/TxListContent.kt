/*
 * Exposes the list screen's state through getter and setter pairs over Compose state holders, and
 * lays that screen out as a scrolling column. Text filters, the range bounds and the error
 * messages are strings, and the panel, sort and busy flags are booleans. The loaded rows are a
 * list of JSONObject, the catalog is a TxCatalog and the refresh counter is an Int. The composable
 * receives the holders themselves rather than their current values, so the code it hands them to
 * can both read and update the shared state.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Each getter below only reads the holder's value, and each setter only assigns it. Assigning
 * through the setter is what lets Compose readers of that holder see the change.
 */
private fun txListStart(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListStart(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListEnd(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListEnd(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListQuery(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListQuery(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListProduct(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListProduct(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListSource(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListSource(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListTarget(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListTarget(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListExpanded(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setTxListExpanded(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun txListNewestFirst(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setTxListNewestFirst(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Uses intValue on a MutableIntState, so the counter is read and written as a primitive Int
 * without boxing.
 */
private fun txListRefresh(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

private fun setTxListRefresh(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

private fun txListBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setTxListBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun txListError(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListError(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListFilterError(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setTxListFilterError(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun txListRows(state: androidx.compose.runtime.MutableState<List<JSONObject>>): List<JSONObject> = state.value

/**
 * Only assigning a new list to the holder's value is observed by Compose. Changing the contents of
 * the list already held would not notify readers, so updated rows must arrive as a new list.
 */
private fun setTxListRows(state: androidx.compose.runtime.MutableState<List<JSONObject>>, list: List<JSONObject>) { state.value = list }

/**
 * This is the only non-private function here, so other code in the module can read the catalog,
 * while setting it stays within this file.
 */
internal fun txListCatalog(state: androidx.compose.runtime.MutableState<TxCatalog>): TxCatalog = state.value

private fun setTxListCatalog(state: androidx.compose.runtime.MutableState<TxCatalog>, catalog: TxCatalog) { state.value = catalog }

private fun txListRangeOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setTxListRangeOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// 单据列表页主体：满屏 LazyColumn（左右 14dp、上 6dp、下 20dp 内边距，行距 10dp），各行由 txListContentBody 生成。
@Composable
private fun ColumnScope.txListContent(
    query: androidx.compose.runtime.MutableState<String>,
    rangeLabel: String,
    expanded: androidx.compose.runtime.MutableState<Boolean>,
    filterCount: Int,
    kind: TxKind,
    onOpen: (Long?, String?) -> Unit,
    product: androidx.compose.runtime.MutableState<String>,
    productOptions: List<String>,
    warehouseOptions: List<String>,
    source: androidx.compose.runtime.MutableState<String>,
    target: androidx.compose.runtime.MutableState<String>,
    start: androidx.compose.runtime.MutableState<String>,
    today: java.time.LocalDate,
    end: androidx.compose.runtime.MutableState<String>,
    visible: List<JSONObject>,
    newestFirst: androidx.compose.runtime.MutableState<Boolean>,
    openExport: () -> Unit,
    rangeOpen: androidx.compose.runtime.MutableState<Boolean>,
    catalog: androidx.compose.runtime.MutableState<TxCatalog>,
    filterError: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    // Items are composed lazily, so rows outside the viewport are not built until they are
    // scrolled into view.
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The arguments are passed by position in an order that differs from this function's own
        // parameter list, with visible first and refresh last. They must follow
        // txListContentBody's declared order. Swapping two arguments of the same type, such as the
        // MutableState<String> holders for source, target, start or end, would still compile but
        // would connect the wrong state to the body.
        txListContentBody(
            visible, query, rangeLabel, productOptions, product, warehouseOptions, kind, source, target, start,
            today, end, rangeOpen, filterCount, expanded, onOpen, catalog, filterError, busy, error, rows,
            newestFirst, openExport, refresh,
        )
    }
}
