/*
 * Builds the Compose pieces for master-data screens: a read-only card of label/value rows,
 * saveable form state seeded from a JSON record, a themed text field, and a select button that
 * opens a dialog list. Form values live in one saveable list built in the same order as the
 * inputs' keys, so entry i belongs to input i. The select button keeps its own open flag and
 * passes that same state object to the dialog's list.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.basic.TextFieldDefaults
import top.yukonga.miuix.kmp.window.WindowDialog

data class MasterCampus(val id: String, val label: String)
data class MasterRowActions(val primary: String? = null, val secondary: String? = null, val destructive: String? = null, val primaryEnabled: Boolean = true, val secondaryEnabled: Boolean = true, val destructiveEnabled: Boolean = true)

@Composable
fun MasterInfoCard(title: String, subtitle: String = "", fields: List<Pair<String, String>>) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank title falls back to a fixed heading, so the card never shows an empty title
            // row.
            SectionTitle(title.ifBlank { "详情" })
            if (subtitle.isNotBlank()) Text(subtitle, color = Muted, fontSize = 14.sp)
            fields.forEach { field ->
                WmsDivider()
                WmsValue(field.first, field.second)
            }
        }
    }
}

@Composable
fun rememberMasterForm(inputs: List<MasterInput>, data: JSONObject): MasterForm {
    val keys = inputs.map(MasterInput::key)
    // The saved list resets whenever the key list or the record's id text changes, so opening
    // another record reloads its values instead of keeping stale edits.
    val values = rememberSaveable(keys, masterText(data, "id")) { mutableStateOf(keys.map { key -> masterText(data, key) }.toMutableList()) }
    return remember(values, keys) { MasterForm(keys, values) }
}

@Composable
fun MasterField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboard: KeyboardType = KeyboardType.Text,
    multiline: Boolean = false
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        colors = TextFieldDefaults.textFieldColors(Control, Muted, Blue),
        label = label,
        enabled = enabled,
        singleLine = !multiline,
        maxLines = if (multiline) 4 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard)
    )
}

@Composable
fun MasterSelect(title: String, selected: String, options: List<MasterOption>, onSelect: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val openState = remember { mutableStateOf(false) }
    var open by openState
    // The label is null when no option's id equals selected; for example, an empty selection shows
    // the prompt text instead.
    val label = options.firstOrNull { option -> option.id == selected }?.label
    // The button is disabled when there are no options to choose.
    NativeAction(if (label != null) "$title · $label" else "选择$title", { open = true }, enabled && options.isNotEmpty(), modifier = modifier)
    if (open) {
        WindowDialog(show = true, title = "选择$title", onDismissRequest = { open = false }) {
            // A null option is ignored; otherwise only the option's id reaches the caller.
            MasterSelectList(options, title, { option -> option?.let { onSelect(it.id) } }, selected, openState)
        }
    }
}
