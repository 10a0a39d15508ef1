/*
 * Holds one product's system figures and attachment figures, together with a comparison status and
 * a matched code.
 */
package com.galvelia.warehouse

/**
 * Because difference is declared in the body, equals, hashCode, copy and toString ignore it; a
 * "matched" row with systemStock 120 and attachmentEnd 100 gives 20.
 */
data class StockCountLine(
    val productId: String,
    val productCode: String,
    val systemStock: Long,
    val systemEntry: Long,
    val systemExit: Long,
    val attachmentStock: Long,
    val attachmentEntry: Long,
    val attachmentExit: Long,
    val attachmentEnd: Long,
    val status: String,
    val matchedCode: String
) {
    // Only matched rows have a meaningful stock difference
    val difference get() = if (status == "matched") systemStock - attachmentEnd else null
}
