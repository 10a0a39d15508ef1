/*
 * Paper size and margins; e.g. width 210, left 10, right 10 gives content width 190.
 */
package com.galvelia.warehouse

internal data class SupplyPaper(val width: Int, val height: Int, val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val contentWidth: Int get() = width - left - right
    val contentHeight: Int get() = height - top - bottom
}
