/*
 * Wraps viewStock as a function value bound to the shared stock-filter and tab states.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

class ViewStockAction(
    private val stockFilters: MutableState<StockFilters>,
    private val tab: MutableState<WarehouseTab>
) : (StockFilters) -> Unit {
    override fun invoke(filters: StockFilters) {
        viewStock(stockFilters, tab, filters)
    }
}
