package com.galvelia.warehouse

import java.math.BigDecimal

/** One compact inventory row. [amount] is non-null only when [quantity] is a valid decimal number. */
data class StockLine(
    val id: String,
    val code: String,
    val description: String,
    val warehouse: StockWarehouse,
    val quality: String,
    val quantity: String,
    val updatedAt: String,
) {
    /**
     * Surrounding spaces are trimmed here, e.g. " 12.5 " gives 12.5, while displayQuantity uses
     * the raw text.
     */
    val amount: BigDecimal? = quantity.trim().toBigDecimalOrNull()
    /**
     * Whole-number quantities are formatted; any other value is shown as given,
     * or as a dash when blank.
     */
    val displayQuantity: String
        get() = quantity.toLongOrNull()?.formatQuantity() ?: quantity.ifBlank { "—" }
    /**
     * Warehouses match by key. Text search ignores case, and only an empty search skips it.
     */
    fun matches(filters: StockFilters, search: String): Boolean = (filters.warehouse == null || warehouse.key == filters.warehouse.key) &&
        (filters.quality == null || quality == filters.quality) && (
        search.isEmpty() || code.contains(search, true) || description.contains(search, true) ||
            warehouse.name.contains(search, true) || warehouse.code.contains(search, true)
        )
}
