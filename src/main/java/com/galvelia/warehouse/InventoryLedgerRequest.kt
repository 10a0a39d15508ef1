/*
 * Holds a ledger query's date range, warehouse and product, and payload() puts them into JSON with
 * the two LocalDate strings joined by " 至 ".
 */
package com.galvelia.warehouse

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

internal data class InventoryLedgerRequest(
    val from: LocalDate,
    val to: LocalDate,
    val warehouse: String,
    val product: String,
) {
    @Throws(JSONException::class)
    fun payload(): JSONObject = JSONObject()
        .put("date_range", "$from 至 $to")
        .put("warehouse_id", warehouse)
        .put("product_id", product)
}
