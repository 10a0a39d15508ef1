package com.galvelia.warehouse

/** Warehouse whose key prefers the id and falls back to the name. */
data class StockWarehouse(val id: String, val name: String, val code: String = "") {
    /**
     * The prefixes keep an id and a name with the same text apart, e.g. "id:A" and "name:A".
     */
    val key: String get() = if (id.isBlank()) "name:$name" else "id:$id"
    val label: String get() = name.ifBlank { code.ifBlank { "未标记仓库" } }
}
