/*
 * Collects a required reason and an opt-in permanent flag before a transaction record is deleted.
 * TxDeleteReasonDialog owns both values and passes the same state holders to the body, which edits
 * them, and to the confirm button, which reads them. Cancel and outside dismissal go to onDismiss,
 * and confirm hands the trimmed reason and the flag to onDelete.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Delete-confirmation dialog of the transactions screen: its body with the reason input
// and the permanent-delete option, and its confirm and cancel buttons.
@Composable
private fun deleteDialogBody(
  reason: androidx.compose.runtime.MutableState<String>,
  permanent: androidx.compose.runtime.MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    top.yukonga.miuix.kmp.basic.Text("删除将冲销这条单据对应的库存。", color = muted, fontSize = 14.sp)
    WmsInput("删除原因", reason.value, { reason.value = it })
    // 勾选永久删除后用危险色提示
    Row(
      Modifier.fillMaxWidth().clickable { permanent.value = !permanent.value },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The row click and the checkbox both write the same state, so tapping either the label or
      // the box toggles the option.
      Checkbox(checked = permanent.value, onCheckedChange = { permanent.value = it })
      top.yukonga.miuix.kmp.basic.Text(
        "永久删除记录和附件",
        color = if (permanent.value) danger else ink, fontSize = 14.sp,
      )
    }
    // Recomposes from the shared state, so the warning appears and disappears as the box is
    // toggled.
    if (permanent.value) {
      top.yukonga.miuix.kmp.basic.Text(
        "永久删除后无法恢复。",
        color = danger, fontSize = 13.sp,
      )
    }
  }
}

@Composable
private fun deleteDialogConfirm(
  onDelete: (reason: String, permanent: Boolean) -> Unit,
  reason: androidx.compose.runtime.MutableState<String>,
  permanent: androidx.compose.runtime.MutableState<Boolean>,
) {
  // Whitespace-only input keeps the button disabled: "  " is blank, so enabled is false, while "
  // damaged " enables it and is sent as "damaged".
  TxAction(
    "确认删除", { onDelete(reason.value.trim(), permanent.value) },
    enabled = reason.value.isNotBlank(), destructive = true,
  )
}

@Composable
private fun deleteDialogCancel(onDismiss: () -> Unit) {
  TxAction("取消", onDismiss)
}

/** The delete confirmation the detail page opens: the body above cancel and confirm. */
@Composable
internal fun TxDeleteReasonDialog(kind: TxKind, id: Long, onDismiss: () -> Unit, onDelete: (reason: String, permanent: Boolean) -> Unit) {
  // rememberSaveable keeps the typed reason and the flag across configuration changes, and the
  // empty start leaves confirm disabled.
  val reason = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf("") }
  val permanent = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
  // show is fixed to true, so the caller controls visibility by composing this dialog or leaving
  // it out.
  top.yukonga.miuix.kmp.window.WindowDialog(show = true, title = "删除${kind.nameZh}单 #$id", onDismissRequest = onDismiss) {
    deleteDialogBody(reason, permanent)
    // spacedBy with Alignment.End packs both buttons to the right edge, with cancel placed before
    // confirm.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
      deleteDialogCancel(onDismiss)
      deleteDialogConfirm(onDelete, reason, permanent)
    }
  }
}
