package com.galvelia.warehouse

import org.json.JSONObject

// Newest first: by date, then by creation (or update) time, then by numeric id.
private val byDateDescending = compareBy<JSONObject> { fieldText(it, "date").replace('T', ' ') }.reversed()
private val byTimestampDescending = byDateDescending.then(
    compareBy<JSONObject> { fieldText(it, "created_at").ifBlank { fieldText(it, "updated_at") } }.reversed()
)
/**
 * Missing or non-numeric ids become Long.MIN_VALUE, so they sort after numeric ids on ties.
 */
private val newestMovementFirst = byTimestampDescending.then(
    compareBy<JSONObject> { fieldText(it, "id").toLongOrNull() ?: Long.MIN_VALUE }.reversed()
)

internal fun List<JSONObject>.sortedByNewestMovement(): List<JSONObject> = sortedWith(newestMovementFirst)
