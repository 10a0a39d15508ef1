/*
 * Groups one task JSON object with a stage string and a list of update objects.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal data class MasterProjectRecord(
    val task: JSONObject,
    val stage: String,
    val updates: List<JSONObject>
)
