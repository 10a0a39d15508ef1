/*
 * Wraps viewRecords as a one-argument function bound to the shared record-kind and tab states.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

class ViewRecordsAction(
    private val recordKind: MutableState<String>,
    private val tab: MutableState<WarehouseTab>
) : (String) -> Unit {
    override fun invoke(kind: String) {
        viewRecords(recordKind, tab, kind)
    }
}
