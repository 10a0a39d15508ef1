/*
 * Titled group of module entries, kept in the given list order.
 */
package com.galvelia.warehouse

data class WmsModuleSection(val title: String, val entries: List<WmsModule>)
