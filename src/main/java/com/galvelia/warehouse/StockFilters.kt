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
}
