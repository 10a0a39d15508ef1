/*
 * Holds schedule batches split into an optional closest batch, follow-ups and the rest.
 */
package com.galvelia.warehouse

private data class SupplyScheduleBatches(
    val closest: SupplyScheduleBatch?,
    val followUps: List<SupplyScheduleBatch>,
    val other: List<SupplyScheduleBatch>
)
