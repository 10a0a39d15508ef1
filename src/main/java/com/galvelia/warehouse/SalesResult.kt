/*
 * Holds a report response, its filter options, the selected year and any comparison error.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal data class SalesResult(
    val response: JSONObject,
    val products: Map<String, String>,
    val warehouses: Map<String, String>,
    val years: List<Int>,
    val year: Int?,
    val comparisonError: String = ""
)
