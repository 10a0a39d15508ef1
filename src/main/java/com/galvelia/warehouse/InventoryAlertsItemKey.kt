/*
 * A key function that gives every item a null key.
 */
package com.galvelia.warehouse

private object InventoryAlertsItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
