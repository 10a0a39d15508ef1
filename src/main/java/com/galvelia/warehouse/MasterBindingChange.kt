/*
 * Groups a list of ids with a force flag and a message.
 */
package com.galvelia.warehouse

internal data class MasterBindingChange(
    val ids: List<String>,
    val force: Boolean,
    val message: String
)
