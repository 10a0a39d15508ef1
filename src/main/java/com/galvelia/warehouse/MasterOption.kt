/*
 * A selectable choice with an id, shown label and optional subtitle.
 */
package com.galvelia.warehouse

data class MasterOption(
    val id: String,
    val label: String,
    val subtitle: String = "",
)
