package com.galvelia.warehouse

import org.json.JSONArray

private data class ProgressAttachments(val legacyJson: Boolean, val items: List<ProgressAttachment>) {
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
