/*
 * Turns list filter values into the JSON request body for one transaction kind.
 */
package com.galvelia.warehouse

import java.time.LocalDate

import org.json.JSONObject

data class TxFilters(
    val start: LocalDate?,
    val end: LocalDate?,
    val product: String = "",
    val source: String = "",
    val target: String = "",
) {
    fun payload(kind: TxKind): JSONObject = JSONObject().apply {
        // A range with only one date counts as unset: transfers then send an empty string, and
        // other kinds send a bare " 至 ".
        val range = when {
            start != null && end != null -> "$start 至 $end"
            kind.isTransfer -> ""
            else -> " 至 "
        }
        put("date_range", range)
        put("product_id", product)
        put(kind.sourceKey, source)
        if (kind.isTransfer) {
            put("target_warehouse_id", target)
            put("action", "fetch")
        }
    }
}
