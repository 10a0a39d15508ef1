/*
 * Turns one JSON row into the display text of one table column, with special wording for delivery
 * status, schedule text and suggested quantity; other numeric columns go through supplyQuantity.
 */
package com.galvelia.warehouse

import org.json.JSONObject

data class SupplyColumn(
    val key: String,
    val label: String,
    val numeric: Boolean = false,
) {
    fun value(row: JSONObject): String = when (key) {
        "line_status" -> supplyDeliveryStatuses[row.supplyString(key).padStart(2, '0')] ?: row.supplyString(key)
        "scheduleText" -> row.supplyString(key).takeIf { it.isNotBlank() } ?: "近半月无送货需求"
        "suggest_qty" -> {
            // A value that does not parse as a number gives an empty cell; the overdue flag is
            // checked before arrival_date, so it wins when both are set.
            val quantity = row.supplyString(key).toBigDecimalOrNull()
                ?: return ""
            when {
                quantity.signum() <= 0 -> "库存充足"
                row.optBoolean("arrival_overdue") -> "${row.supplyString(key).supplyQuantity()} · 尽快发货"
                row.supplyString("arrival_date").isNotEmpty() ->
                    "${row.supplyString(key).supplyQuantity()} · 到货 ${row.supplyString("arrival_date")}"
                else -> row.supplyString(key).supplyQuantity()
            }
        }
        else -> if (numeric) row.supplyString(key).supplyQuantity() else row.supplyString(key)
    }
}
