package com.galvelia.warehouse

import java.math.BigDecimal
import java.time.LocalDate

internal data class SupplyScheduleBatch(
    val date: LocalDate?,
    val weekday: String,
    val demand: BigDecimal?,
    val expectedStock: BigDecimal?,
    val expectedAvailable: BigDecimal?
) {
    /**
     * A batch counts as short when either expected figure is a shortage.
     */
    val hasShortage: Boolean
        get() = expectedStock.isScheduleShortage() || expectedAvailable.isScheduleShortage()
}

/** An expected figure below zero is a shortage; an unknown one is not. */
internal fun BigDecimal?.isScheduleShortage(): Boolean = this != null && signum() < 0
