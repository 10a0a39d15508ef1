/*
 * Wraps Compose state holders in named accessors and uses them in two private sections of the
 * transaction record screen. Each accessor reads and writes the holder's value, so a write through
 * it changes the shared state and recomposes its readers.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// State accessors used by the transaction record screen, plus two of its page sections:
// a load-status block with a retry action, and a read-only notice.
private var MutableState<JSONObject>.row: JSONObject
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<TxCatalog>.catalog: TxCatalog
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.error: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.scopeError: String
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Backed by intValue, so refresh++ reads the primitive int and writes it back plus one, taking 3
 * to 4.
 */
private var MutableIntState.refresh: Int
    get() = intValue
    set(newValue) {
        intValue = newValue
    }

@Composable private fun ColumnScope.TxRecordStatusSection(
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    refreshState: MutableIntState,
) {
    // Reading busy and error here subscribes this section to both states; remember without keys
    // keeps the first lambda, so it stays bound to the refreshState given on first composition.
    Column(Modifier.padding(horizontal = 14.dp), Arrangement.Top, Alignment.Start) {
        // Retrying bumps the refresh counter, which reloads the record.
        WmsLoadStatus(busyState.busy, errorState.error, remember { { refreshState.refresh++ } })
    }
}

@Composable private fun ColumnScope.TxRecordEmptySection(
    lock: String,
) {
    Column(Modifier.padding(horizontal = 14.dp), Arrangement.Top, Alignment.Start) {
        // The caller's lock string is passed through unchanged as the second argument.
        WmsEmpty("单据只读", lock)
    }
}
