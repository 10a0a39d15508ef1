package com.galvelia.warehouse

import org.json.JSONArray

internal data class ProgressAttachments(val legacyJson: Boolean, val items: List<ProgressAttachment>) {
    // Serializes the attachments not listed in indices; empty when none remain.
    fun without(indices: Set<Int>): String {
        val kept = items.filterNot { it.index in indices }
        return when {
            // Removing every item yields an empty string, not an empty JSON array.
            kept.isEmpty() -> ""
            // Legacy data stays a JSON array; otherwise each raw value goes on its own line.
            legacyJson -> JSONArray(kept.map { it.raw }).toString()
            else -> kept.joinToString("\n") { it.raw.toString() }
        }
    }
}

/**
 * Reads a progress record's attachments: a JSON array (legacy, each a path or an object with
 * "path") or one path a line. Each image file name is fetched from project/uploads, else through
 * the site's attachment reader.
 */
internal fun progressAttachments(text: String): ProgressAttachments {
    val legacy = runCatching { JSONArray(text.trim()) }.getOrNull()
    val raws: List<Any> = legacy?.let { array -> (0 until array.length()).map { array.get(it) } }
        ?: text.lines().map(String::trim).filter(String::isNotEmpty)
    return ProgressAttachments(legacy != null, raws.mapIndexed { index, raw ->
        val path = if (raw is org.json.JSONObject) masterText(raw, "path") else raw.toString()
        val name = masterImageFileName(path.substringAfterLast('/'))
        ProgressAttachment(index, raw, if (name == null) emptyList() else listOf("project/uploads/$name", nativeUrl("project/native_attachment.php", mapOf("name" to name))))
    })
}
