/*
 * Pairs a notice title with its message text.
 */
package com.galvelia.warehouse

data class SupplyNotice(val title: String, val message: String)
