/*
 * Names the two choices, warehouse and quality, that match StockFilters' optional filters.
 */
package com.galvelia.warehouse

internal enum class StockPicker { Warehouse, Quality }
