/*
 * Keeps form values in a list held in Compose state, where each key's position in keys is its
 * slot.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

class MasterForm(
    private val keys: List<String>,
    private val values: MutableState<MutableList<String>>
) {
    operator fun get(key: String): String = values.value[keys.indexOf(key)]

    operator fun set(key: String, value: String) {
        val index = keys.indexOf(key)
        // Writes into a copy, so the state receives a new list object.
        values.value = ArrayList(values.value).also { it[index] = value }
    }

    fun values(): Map<String, String> = keys.zip(values.value).toMap()
}
