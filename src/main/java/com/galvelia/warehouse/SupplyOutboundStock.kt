/*
 * Snapshot of outbound stock: a status, nullable quantities, a default-filled display label and
 * optional notes.
 */
package com.galvelia.warehouse

import java.math.BigDecimal

data class SupplyOutboundStock(
    val status: SupplyOutboundStatus,
    val lockedQty: BigDecimal?,
    val outboundQty: BigDecimal?,
    val outboundLabel: String = "已出库量",
    val pendingQty: BigDecimal? = null,
    val notes: List<String> = emptyList()
)
