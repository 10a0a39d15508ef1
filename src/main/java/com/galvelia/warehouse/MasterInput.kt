/*
 * Describes one form field: key, label, keyboard, choice options and flags. A required field shows
 * an asterisk, so "Name" becomes "Name *".
 */
package com.galvelia.warehouse

import androidx.compose.ui.text.input.KeyboardType

data class MasterInput(
    val key: String,
    val label: String,
    val required: Boolean = false,
    val keyboardType: KeyboardType = KeyboardType.Text,
    val options: List<MasterOption> = emptyList(),
    val multiline: Boolean = false,
    val number: Boolean = false,
    val enabled: Boolean = true,
) {
    val keyboard: KeyboardType get() = keyboardType

    val displayLabel: String get() = if (required) "$label *" else label
}
