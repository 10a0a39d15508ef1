package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import top.yukonga.miuix.kmp.window.WindowDialog

// The names the previews (WmsPreviews.kt) draw the screens by, pointed at the pieces that draw them.

/** The 报表 tab's business overview. */
@Composable
fun BusinessContent(data: JSONObject?, busy: Boolean) = WarehouseReportsContent(data, business = true, businessAllowed = true, busy = busy)

/** The stock lines as the 库存 tab lists them. */
@Composable
fun WarehouseContent(lines: List<StockLine>) = StockContent(lines, StockFilters(), false, "", {}, {})

/** The workbench body for the given operations. */
@Composable
fun OperationsContent(data: JSONObject?, busy: Boolean, error: String, operations: List<Operation>, onRefresh: () -> Unit, onOpenOperation: (Operation) -> Unit, onViewStock: (StockFilters) -> Unit) =
    WorkbenchContent(data, busy, error, onRefresh, onOpenOperation, onViewStock, {}, operations)

/** A dialog with its own content above 取消 and the confirm button. */
@Composable
fun WmsAlertDialog(title: String, confirmText: String, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable () -> Unit) =
    WindowDialog(show = true, title = title, onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            content()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                NativeAction("取消", onDismiss)
                NativeAction(confirmText, onConfirm, primary = true)
            }
        }
    }
