/*
 * Loads the dashboard JSON through api.dashboard() and passes it, with busy and error state, to
 * WarehouseReportsContent inside a NativePage. The toolbar and the content's own refresh both bump
 * one counter, and each bump reloads the data.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** 数据概览 (dashboards/index.php): the dashboard figures, drawn by the warehouse report's cards. */
@Composable
fun NativeDashboard(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // All four states are keyed on api, so a different api instance starts from an empty, loading
    // page.
    var data by remember(api) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(api) { mutableStateOf(true) }
    var error by remember(api) { mutableStateOf("") }
    var refresh by remember(api) { mutableIntStateOf(0) }
    // Runs again on each refresh bump. A cancelled run is rethrown, and an expired session calls
    // onExpired without setting error.
    LaunchedEffect(api, refresh) {
        busy = true
        error = ""
        try {
            data = api.dashboard()
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "数据概览加载失败" }
        finally { busy = false }
    }
    NativePage("数据概览", onBack, { refresh++ }, busy) {
        WarehouseReportsContent(data, business = false, businessAllowed = false, busy = busy, error = error, onRefresh = { refresh++ })
    }
}
