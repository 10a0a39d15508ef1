package com.galvelia.warehouse

/** Immutable stock query with optional warehouse and quality filters. */
data class StockFilters(
    val query: String = "",
    val warehouse: StockWarehouse? = null,
    val quality: String? = null,
) {
    /**
     * A whitespace-only query does not make the filters active.
     */
    val active: Boolean get() = query.isNotBlank() || warehouse != null || quality != null
    /** Filters on one warehouse, as the warehouse overview opens the stock tab. */
    constructor(warehouseId: String, warehouseName: String) : this(warehouse = StockWarehouse(warehouseId, warehouseName))
}
