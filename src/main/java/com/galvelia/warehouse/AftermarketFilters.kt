/*
 * Holds list filters and turns them into query parameters for one result page.
 */
package com.galvelia.warehouse

import java.time.LocalDate

internal data class AftermarketFilters(
    val search: String = "",
    val start: LocalDate? = null,
    val end: LocalDate? = null
) {
    fun params(page: Int, size: Int) = buildMap {
        put("page", page.toString())
        put("limit", size.toString())
        // A blank search is left out; other text is sent trimmed.
        if (search.isNotBlank()) put("table_search", search.trim())
        start?.let { put("start_date", it.toString()) }
        end?.let { put("end_date", it.toString()) }
    }
}
