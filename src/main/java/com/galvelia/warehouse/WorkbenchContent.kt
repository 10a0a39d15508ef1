/*
 * Renders the warehouse workbench screen from a nullable JSON payload and the operations the
 * account may use. Shortcut sections are derived from those operations, and they decide both the
 * primary action and the metric priority. On each pass, stats are rebuilt from the payload and
 * metric targets are filtered by permission. Then the screen lays out a banner, a primary action,
 * one status-or-metrics slot and the rest of the items from workbenchItems.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

// Workbench content: a full-size column holding a weighted lazy list of
// shortcut sections built from the operations the account may use.
@Composable
fun WorkbenchContent(
    data: JSONObject?,
    busy: Boolean,
    error: String,
    onRefresh: () -> Unit,
    onOpenOperation: (Operation) -> Unit,
    onViewStock: (StockFilters) -> Unit,
    onViewRecords: (String) -> Unit,
    operationsForAccount: List<Operation> = baseOperations,
    loadingPermissions: Boolean = false,
    permissionError: String = "",
    onRetryPermissions: () -> Unit = onRefresh,
    onViewReports: () -> Unit = {}
) {
    // Keyed on the operation list, so sections are rebuilt only when an unequal list arrives;
    // recompositions caused by busy or error changes reuse them.
    val sections = remember(operationsForAccount) { workbenchShortcuts(operationsForAccount) }
    // Read on every recomposition, and the same value goes to the banner and to workbenchItems so
    // both show one date.
    val date = LocalDate.now()
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the list the column's remaining height, so it scrolls inside the
        // screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val stats = BizPageState.stats(data.safe())
            val priority = workbenchPriority(sections)
            val readable = permissionError.isBlank()
            // A permission error hides every metric, even ones already computed. Otherwise only
            // the allowed targets are kept.
            val relevant = if (!readable) {
                emptyList()
            } else {
                workbenchMetricTargets(stats, priority).filter { it.allowed }
            }
            item {
                WorkbenchTodayBanner(
                    date = date,
                    syncedAt = stats.updatedAt(),
                    busy = busy,
                    onRefresh = onRefresh
                )
            }
            item {
                // allowed uses the same blank check as readable, so a blank permission error
                // enables the action even while loadingPermissions is true.
                WorkbenchPrimaryAction(
                    sections = sections,
                    allowed = permissionError.isBlank(),
                    loadingPermissions = loadingPermissions,
                    onOpen = onOpenOperation,
                    onRetryPermissions = onRetryPermissions
                )
            }
            item {
                // Branch order sets precedence. A data error beats a permission error, which beats
                // loading, so a non-blank permissionError shows the notice even when
                // loadingPermissions is true.
                if (error.isNotBlank()) {
                    // Retrying a data error calls onRefresh, not the permission retry.
                    BizErrorBar(message = error, onRetry = onRefresh)
                } else if (permissionError.isNotBlank()) {
                    WorkbenchPermissionNotice(
                        message = permissionError,
                        onRetry = onRetryPermissions
                    )
                } else if (loadingPermissions) {
                    WorkbenchPermissionLoading()
                } else if (relevant.isNotEmpty()) {
                    WorkbenchRelatedMetrics(
                        metrics = relevant,
                        onOpen = onViewRecords,
                        onOpenProgress = onViewReports
                    )
                } else {
                    // The flag is true when no shortcut section is listed at all.
                    WorkbenchNoMetrics(sections.isEmpty())
                }
            }
            // Stock summary, shortcut sections, monthly movement, alerts and warehouses.
            workbenchItems(data, error, sections, permissionError, onViewStock, onViewRecords, busy, loadingPermissions, onRefresh, onOpenOperation, onRetryPermissions, date, onViewReports)
        }
    }
}
