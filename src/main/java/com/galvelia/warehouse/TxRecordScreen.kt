package com.galvelia.warehouse

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Loads one transaction record, then shows the edit form, a locked notice or the detail view,
 * depending on editing and on whether a lock reason exists.
 */
@Composable
internal fun TxRecordScreen(
    api: Api,
    kind: TxKind,
    id: Long,
    editing: Boolean,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    val rowState = remember { mutableStateOf<JSONObject?>(null) }
    val catalogState = remember { mutableStateOf<TxCatalog?>(null) }
    val busyState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf("") }
    val scopeErrorState = remember { mutableStateOf("") }
    // Incrementing this counter re-keys the effect below, which is how refresh and retry force a
    // reload.
    val refreshState = remember { mutableIntStateOf(0) }

    // Each run first clears the row, the catalog and both errors, so nothing stale from an earlier
    // id or load shows while busy.
    LaunchedEffect(api, kind, id, refreshState.intValue) {
        busyState.value = true
        errorState.value = ""
        scopeErrorState.value = ""
        rowState.value = null
        catalogState.value = null
        try {
            rowState.value = api.txDetail(kind, id)
            if (kind.isTransfer) {
                // The catalog fetch has its own catch, so its failure keeps the loaded row and
                // routes to the scope error, which later locks editing.
                try {
                    catalogState.value = api.txCatalog()
                } catch (error: Exception) {
                    txHandleError(error, onExpired) { scopeErrorState.value = "无法核对仓库权限 · $it" }
                }
            }
        } catch (error: Exception) {
            txHandleError(error, onExpired) { errorState.value = it }
        } finally {
            // Runs on failure too, so loading ends; if row is still null, the fallback body shows.
            busyState.value = false
        }
    }

    val row = rowState.value
    val catalog = catalogState.value
    val scopeError = scopeErrorState.value
    val pageTitle = if (editing) kind.editTitle else kind.detailTitle
    val refresh: () -> Unit = { refreshState.intValue += 1 }
    // Covers both loading and a failed or empty load; returning here keeps the lock logic below
    // from running without a row.
    if (busyState.value || row == null) {
        NativePage(pageTitle, onBack, refresh, busyState.value) {
            TxRecordBody(busyState, errorState, refreshState)
        }
        return
    }
    // Transfers can only be changed with rights on both warehouses.
    val lockedReason = row.txLockedLabel()
        ?: scopeError.takeIf { it.isNotBlank() }
        ?: if (!kind.isTransfer || (catalog != null && catalog.canChangeTransfer(row))) {
            // The record's own label wins, then a scope error; a transfer with no catalog loaded
            // also stays locked.
            null
        } else {
            "需要取得两端仓库的权限才能修改调拨单"
        }
    if (editing && lockedReason == null) {
        TxEditScreen(api, kind, row, onBack, onExpired)
    } else if (editing) {
        NativePage(pageTitle, onBack, refresh) {
            // Safe to assert because the first branch took the null case.
            TxRecordLock(lockedReason!!)
        }
    } else {
        TxRecordDetail(api, kind, row, lockedReason, onBack, refresh, onOpen, onExpired)
    }
}

@Composable
private fun TxRecordBody(
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    refreshState: MutableIntState
) {
    // Busy is checked before the error, so a reload in progress hides the previous error card.
    when {
        busyState.value -> NativeLoading(Modifier.padding(24.dp))
        errorState.value.isNotBlank() -> NativeErrorCard(errorState.value) {
            refreshState.intValue += 1
        }
        else -> NativeEmpty("记录不存在或加载失败")
    }
}

@Composable
private fun TxRecordLock(
    reason: String
) {
    NativeNotice(reason, NativeCrimson)
    NativeEmpty("该记录当前不可编辑")
}
