package com.galvelia.warehouse

import androidx.compose.ui.text.input.KeyboardType

data class MasterInput(
    val key: String,
    val label: String,
    val required: Boolean = false,
    val keyboard: KeyboardType = KeyboardType.Text,
) {
    /**
     * A required field shows a trailing asterisk, e.g. "Name" becomes "Name *".
     */
    val displayLabel: String get() = if (required) "$label *" else label
}
