/*
 * Holds a QR version's layout: capacity sums blocks, count bits widen from version 10.
 */
package com.galvelia.warehouse

internal data class QrVersion(val number: Int, val alignment: IntArray, val blocks: IntArray, val parity: Int) {
    val capacity = blocks.sum()
    val countBits = if (number < 10) 8 else 16
}
