/*
 * Pairs an action with an optional JSON row and id list.
 */
package com.galvelia.warehouse

import org.json.JSONObject

data class SupplyCommand(
    val action: SupplyAction,
    val row: JSONObject = JSONObject(),
    val ids: List<String> = emptyList(),
)
