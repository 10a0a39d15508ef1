/*
 * Builds the detail screen of one transaction record as lazy-list items and starts its deletion.
 * detailItems always adds the overview and metadata cards, adds attachments only when images is
 * non-empty, and offers edit and delete buttons only when lock is null, otherwise showing the lock
 * text as a warning. The delete button only clears error and sets confirmDelete. onDeleteConfirmed
 * then clears confirmDelete, sets deleting and launches deleteTxRecord, which receives error and
 * deleting as well.
 */
package com.galvelia.warehouse

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

fun LazyListScope.detailItems(
    images: List<String>,
    lock: String?,
    kind: TxKind,
    row: JSONObject,
    api: Api,
    id: Long,
    onExpired: () -> Unit,
    onOpen: (String, String) -> Unit,
    deleting: MutableState<Boolean>,
    error: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
) {
    item { TxRecordOverview(kind, row) }
    item { TxRecordMetadata(kind, row) }
    if (images.isNotEmpty()) item { TxSavedAttachments(api, kind, id, images, onExpired) }
    if (lock == null) item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on onOpen, kind and id, so the lambda is rebuilt only when one of them
            // changes.
            val editTx = remember(onOpen, kind, id) {
                { onOpen(kind.editTitle, kind.editRoute(id)) }
            }
            // Both buttons are disabled while deleting is true, so neither edit nor a second
            // delete can start during a delete.
            TxAction("编辑", editTx, Modifier.weight(1f), !deleting.value, true)
            // With no keys, the lambda from the first composition is reused and keeps writing to
            // the error and confirmDelete states it captured then.
            val showDeleteConfirmation = remember {
                {
                    // Clears an earlier failure so its error card disappears once confirmation is
                    // requested again.
                    error.value = ""
                    confirmDelete.value = true
                }
            }
            TxAction("删除", showDeleteConfirmation, Modifier.weight(1f), !deleting.value, destructive = true)
        }
    }
    if (lock != null) item { WmsCard { Text(lock, color = warning, fontSize = 14.sp) } }
    if (error.value.isNotBlank()) item { WmsCard { Text(error.value, color = danger, fontSize = 14.sp) } }
}

// Ignores further confirmations while a delete is still running.
fun CoroutineScope.onDeleteConfirmed(
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    api: Api,
    kind: TxKind,
    id: Long,
    context: Context,
    onBack: () -> Unit,
    onExpired: () -> Unit,
    error: MutableState<String>,
    reason: String,
    permanent: Boolean,
) {
    if (!deleting.value) {
        // Both flags are set before launch, so a second call arriving before the coroutine runs
        // sees deleting as true and does nothing.
        confirmDelete.value = false
        deleting.value = true
        launch {
            deleteTxRecord(
                api,
                kind,
                id,
                permanent,
                reason,
                context,
                onBack,
                onExpired,
                error,
                deleting,
            )
        }
    }
}

/**
 * Always the first card that detailItems adds.
 */
@Composable
fun TxRecordOverview(kind: TxKind, row: JSONObject) {
    WmsCard { overviewContent(row, kind) }
}
