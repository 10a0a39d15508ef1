/*
 * Holds the month to count and a list of warehouse ids, which may be null.
 */
package com.galvelia.warehouse

import java.time.YearMonth

internal data class StockCountQuery(val period: YearMonth, val warehouseIds: List<String>?)
