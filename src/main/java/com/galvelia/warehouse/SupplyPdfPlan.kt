/*
 * Groups paper, a widths list, break ranges and header height for PDF layout.
 */
package com.galvelia.warehouse

import kotlin.ranges.IntRange

internal data class SupplyPdfPlan(val paper: SupplyPaper, val widths: List<Int>, val breaks: List<IntRange>, val headerHeight: Int)
