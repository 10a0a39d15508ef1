/*
 * Holds one aftermarket entry's fields as strings plus an active flag, and derives its view and
 * edit routes from its id.
 */
package com.galvelia.warehouse

data class AftermarketRecord(
    val id: String,
    val date: String,
    val amount: String,
    val quantity: String,
    val region: String,
    val note: String,
    val updatedAt: String,
    val createdAt: String,
    val creator: String,
    val active: Boolean,
    val images: String,
) {
    /**
     * Rebuilt from id on every access, never cached.
     */
    val viewRoute: String
        get() = nativeUrl("aftermarket/aftermarket_view.php", mapOf("id" to id))

    val editRoute: String
        get() = nativeUrl("aftermarket/aftermarket_edit.php", mapOf("id" to id))
}
