/*
 * Turns sales filters into a JSON request, leaving out a blank product or warehouse and a null
 * year, so the defaults yield an empty object.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal data class SalesFilters(
    val product: String = "",
    val warehouse: String = "",
    val year: Int? = null
) {
    fun request(): JSONObject = JSONObject().apply {
        if (product.isNotBlank()) put("product_id", product)
        if (warehouse.isNotBlank()) put("warehouse_id", warehouse)
        year?.let { put("year", it) }
    }
}
