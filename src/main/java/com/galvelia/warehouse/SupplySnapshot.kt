/*
 * Pairs supply rows with the raw response, and its getters re-read response fields on every
 * access.
 */
package com.galvelia.warehouse

import org.json.JSONObject

/**
 * The options field defaults to the response object itself when no separate options are passed.
 */
data class SupplySnapshot(
    val rows: List<JSONObject>,
    val response: JSONObject,
    val options: JSONObject = response
) {
    val csrf: String get() = supplyString(response, "csrf_token")
    val warehouses: List<JSONObject> get() = supplyObjects(response.optJSONArray("stock_warehouses"))
    val canAutoExit: Boolean get() = response.optBoolean("can_auto_exit")
    val stockReady: Boolean get() = response.optBoolean("stock_ready")
}
