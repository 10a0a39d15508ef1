/*
 * One fetched page of aftermarket records, with its count and pages values.
 */
package com.galvelia.warehouse

internal data class AftermarketPageData(
    val rows: List<AftermarketRecord>,
    val count: Int,
    val pages: Int
)
