/*
 * Holds a titled action, with a target and a description that default to empty.
 */
package com.galvelia.warehouse

internal data class FactorAction(
    val title: String,
    val action: String,
    val target: String = "",
    val description: String = "",
)
