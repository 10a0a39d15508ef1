/*
 * Holds one editable line of a transaction form as text fields.
 */
package com.galvelia.warehouse

data class TxLineDraft(
    val key: Int,
    val product: String = "",
    val type: String,
    val quantity: String = "",
    val note: String = "",
)
