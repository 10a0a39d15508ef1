/*
 * Pairs a list of owned warehouse choices with an owner-features flag; the class is visible only
 * within this file.
 */
package com.galvelia.warehouse

private data class StockCountAccess(val ownedWarehouses: List<WmsChoice>, val ownerFeatures: Boolean)
