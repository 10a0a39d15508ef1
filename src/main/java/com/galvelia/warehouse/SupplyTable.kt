/*
 * Declares a supply table's endpoint, filters, columns, card keys and sort order.
 */
package com.galvelia.warehouse

data class SupplyTable(
    val endpoint: String,
    val filters: List<SupplyFilter>,
    val columns: List<SupplyColumn>,
    val titleKey: String,
    val subtitleKey: String,
    val cardKeys: List<String>,
    val orderKey: String,
    val descending: Boolean = true,
    val detailColumns: List<SupplyColumn> = emptyList()
) {
    /**
     * Builds a new list on each call, with main columns first and detail-only columns after;
     * duplicates are kept.
     */
    val allDetailColumns get() = columns + detailColumns
}
