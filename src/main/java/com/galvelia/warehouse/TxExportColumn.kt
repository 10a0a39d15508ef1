/*
 * Describes one export table column by its label, weight and numeric flag.
 */
package com.galvelia.warehouse

internal data class TxExportColumn(
    val label: String,
    val weight: Int = 1,
    val numeric: Boolean = false,
)
