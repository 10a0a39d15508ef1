/*
 * One filter field: key, shown label, input type and optional choices.
 */
package com.galvelia.warehouse

data class SupplyFilter(
    val key: String,
    val label: String,
    val type: SupplyFilterType = SupplyFilterType.TEXT,
    val choices: List<WmsChoice> = emptyList(),
)
