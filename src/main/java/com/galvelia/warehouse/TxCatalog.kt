/*
 * Holds warehouse and product lookup maps and a nested stock object, all built from one JSON
 * object by from. Callers ask whether warehouses share an owner, whether a product is allowed in a
 * warehouse and what stock exists. A transfer row may be changed only when both owner checks pass.
 */
package com.galvelia.warehouse

import org.json.JSONArray
import org.json.JSONObject

data class TxCatalog(
    val warehouseNames: Map<String, String>,
    private val owners: Map<String, String>,
    val productCodes: Map<String, String>,
    val productNames: Map<String, String>,
    private val bindingEnforced: Boolean,
    private val bindings: Map<String, Set<String>>,
    private val stock: JSONObject
) {
    fun commonOwner(source: String, target: String): Boolean {
        // An unknown source returns false, so two unknown warehouses never match as null equals
        // null.
        val owner = owners[source] ?: return false
        return owner == owners[target]
    }

    fun isAllowed(product: String, warehouse: String): Boolean {
        // With binding on, a warehouse that has no entry allows no product.
        if (!bindingEnforced) return true
        return product in bindings[warehouse].orEmpty()
    }

    fun quantity(warehouse: String, product: String, quality: String): Long {
        // A missing warehouse, product or quality gives 0. For example, "w1" without product "p9"
        // returns 0.
        return stock.optJSONObject(warehouse)?.optJSONObject(product)?.optLong(quality) ?: 0L
    }

    fun canChangeTransfer(row: JSONObject): Boolean {
        val source = fieldText(row, "source_warehouse_id")
        val target = fieldText(row, "target_warehouse_id")
        // Needs both warehouses to have the same owner, and that owner must equal the row's
        // created_by.
        return commonOwner(source, target) && owners[source] == fieldText(row, "created_by")
    }

    companion object {
        fun from(json: JSONObject): TxCatalog {
            val rawBindings = json.optJSONObject("products_by_warehouse") ?: JSONObject()
            return TxCatalog(
                warehouseNames = txStringMap(json, "warehouse_names"),
                owners = txStringMap(json, "warehouse_owners"),
                productCodes = txStringMap(json, "product_codes"),
                productNames = txStringMap(json, "product_names"),
                bindingEnforced = json.optBoolean("binding_enforced"),
                bindings = rawBindings.keys().asSequence().associateWith { key ->
                    val array = rawBindings.optJSONArray(key) ?: JSONArray()
                    (0 until array.length()).map(array::optString).toSet()
                },
                stock = json.optJSONObject("stock_map") ?: JSONObject()
            )
        }
    }
}
