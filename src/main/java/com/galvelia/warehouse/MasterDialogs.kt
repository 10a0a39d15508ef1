/*
 * Provides two Compose pieces for master-data dialogs: a searchable pick list and a confirmation
 * dialog. The list filters options by keyword and shows each match as an action. Choosing one
 * reports the option, then closes the list by writing false into the caller's open state. The
 * confirm dialog is passed show = true, so it stays visible for as long as the caller keeps it in
 * composition, and its dismiss and confirm callbacks go straight to the body's two buttons.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.window.WindowDialog

@Composable
private fun masterSelectItem(
    rows: List<MasterOption>,
    index: Int,
    onSelected: (MasterOption?) -> Unit,
    open: MutableState<Boolean>,
    value: String
) {
    // The index comes from items over the same list, so it is always within the bounds of rows.
    val option = rows[index]
    NativeAction(
        option.label + "  " + option.subtitle,
        {
            // The choice is reported before the list closes; from here onSelected only ever gets a
            // non-null option.
            onSelected(option)
            setMasterSelectOpen(open, false)
        },
        primary = option.id == value,
    )
}

@Composable
fun MasterSelectList(
    options: List<MasterOption>,
    title: String,
    onSelected: (MasterOption?) -> Unit,
    value: String,
    open: MutableState<Boolean>,
) {
    // The keyword survives recomposition but starts empty again each time the list enters
    // composition.
    var keyword by remember { mutableStateOf("") }
    // Case-insensitive match of the trimmed keyword against label or subtitle
    val shown = remember(options, keyword) {
        // A blank keyword trims to an empty string, which every label contains, so all options
        // show; the keyword " ab " matches the label "TAB-1".
        options.filter { it.label.contains(keyword.trim(), true) || it.subtitle.contains(keyword.trim(), true) }
    }
    WmsCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The search field only appears for longer option lists
            if (options.size > 8) {
                MasterField(keyword, { keyword = it }, "搜索$title")
            }
            // Capping the height at 350dp makes long lists scroll inside the card.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 350.dp)) {
                if (shown.isEmpty()) {
                    item { Text("暂无匹配项")
                    }
                }
                // Ids must be unique among the shown options, because LazyColumn rejects duplicate
                // keys.
                items(shown.size, key = { shown[it].id }) { index ->
                    masterSelectItem(shown, index, onSelected, open, value)
                }
            }
            // Cancel closes the list without calling onSelected.
            NativeAction("取消", { setMasterSelectOpen(open, false) })
        }
    }
}

@Composable
fun MasterConfirm(
    title: String,
    message: String,
    label: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    WindowDialog(
        show = true,
        title = title,
        onDismissRequest = onDismiss,
    ) {
        MasterConfirmBody(
            message,
            content,
            onDismiss,
            label,
            onConfirm
        )
    }
}

private fun setMasterSelectOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Body of the confirmation dialog: the message, the caller's extra content, then cancel and the
// confirm action.
@Composable
private fun ColumnScope.MasterConfirmBody(
    message: String,
    content: @Composable ColumnScope.() -> Unit,
    onDismiss: () -> Unit,
    label: String,
    onConfirm: () -> Unit,
) {
    Text(message)
    content()
    // Equal weights split the row evenly between the two buttons.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        NativeAction("取消", onDismiss, modifier = Modifier.weight(1f))
        NativeAction(label, onConfirm, primary = true, modifier = Modifier.weight(1f))
    }
}
