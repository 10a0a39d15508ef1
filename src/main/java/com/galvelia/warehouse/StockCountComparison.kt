/*
 * Keeps a raw JSON array together with a list of stock-count rows and a flag saying whether a
 * snapshot was used.
 */
package com.galvelia.warehouse

import org.json.JSONArray

internal data class StockCountComparison(
    val raw: JSONArray,
    val rows: List<StockCountLine>,
    val usedSnapshot: Boolean
)
