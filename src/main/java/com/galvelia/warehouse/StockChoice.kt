/*
 * Holds one choosable option: its title, an optional subtitle, whether it is selected, and the
 * action to run when it is chosen.
 */
package com.galvelia.warehouse

internal data class StockChoice(
    val title: String,
    val selected: Boolean,
    val subtitle: String = "",
    val onChoose: () -> Unit
)
