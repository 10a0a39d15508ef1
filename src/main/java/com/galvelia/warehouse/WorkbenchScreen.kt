/*
 * Fetches dashboard JSON inside an effect keyed on the API and a counter, sends session expiry to
 * a callback, shows other failures as a message, and offers one refresh action that reloads both
 * the dashboard and the operations.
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

// Top-level workbench screen: keeps the dashboard state, loads the dashboard when the API or
// refresh counter changes, and hands the state and callbacks to the content composable.
@Composable
fun WorkbenchScreen(
    api: Api,
    operationsForAccount: List<Operation>,
    onExpired: () -> Unit,
    onOpenOperation: (Operation) -> Unit,
    onRefreshOperations: () -> Unit,
    loadingPermissions: Boolean,
    permissionError: String,
    onViewStock: (StockFilters) -> Unit,
    onViewRecords: (String) -> Unit,
    onViewReports: () -> Unit,
) {
    // Bumping this counter is the only way to rerun the effect for the same api.
    var refresh by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // Starts true so the first frame shows loading before the effect runs.
    var busy by remember { mutableStateOf(true) }

    LaunchedEffect(api, refresh) {
        busy = true
        // Old data is kept, so earlier content stays visible while reloading.
        error = ""
        try {
            data = api.dashboard()
        } catch (e: SessionExpired) {
            onExpired()
        } catch (e: CancellationException) {
            // Rethrown so cancellation, from an api change or a refresh restarting the effect, is
            // never shown as a load error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "首页数据加载失败"
        } finally {
            busy = false
        }
    }

    // Remembered per callback so the content gets a stable lambda.
    val onRefresh = remember(onRefreshOperations) {
        {
            refresh += 1
            onRefreshOperations()
        }
    }

    // Gets both onRefresh and the bare onRefreshOperations, so operations can refresh without
    // reloading the dashboard.
    WorkbenchContent(
        data,
        busy,
        error,
        onRefresh,
        onOpenOperation,
        onViewStock,
        onViewRecords,
        operationsForAccount,
        loadingPermissions,
        permissionError,
        onRefreshOperations,
        onViewReports,
    )
}
