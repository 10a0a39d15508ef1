/*
 * Shared Jetpack Compose pieces for the warehouse screens: a page frame with back and refresh
 * controls, buttons, text inputs, a choice picker, a date button, a confirm dialog, label/value
 * rows and status views, plus a file saver and a CSV encoder. NativePage wraps the screen content
 * and turns busy into both a disabled refresh button and a progress bar. The inputs hold no value
 * of their own: each shows the value it is given and reports edits through a callback, so callers
 * own the state; only the choice picker keeps local open and search state. Saving takes two steps:
 * the function from rememberWmsDocumentSaver stores the bytes and opens the system create-document
 * screen, then writes them once a target URI comes back, and wmsCsv produces bytes in the form it
 * takes.
 */
package com.galvelia.warehouse

import android.app.DatePickerDialog
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.window.WindowDialog

@Composable
fun NativePage(
    title: String,
    onBack: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    busy: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The system back gesture goes to the same onBack as the arrow button, so both ways out of the
    // page behave alike.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(surface)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ink)
            }
            Text(
                title,
                Modifier.weight(1f),
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The refresh icon appears only when a callback is given, and it is disabled while
            // busy so a second reload cannot start before the current one ends.
            if (onRefresh != null) {
                IconButton(onClick = onRefresh, enabled = !busy) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = ink)
                }
            }
        }
        // The progress bar takes the divider's place, so the header keeps one line under it in
        // both states.
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            WmsDivider()
        }
        content()
    }
}

@Composable
fun NativeAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors =
        if (primary) {
            top.yukonga.miuix.kmp.basic.ButtonDefaults.buttonColorsPrimary()
        } else {
            top.yukonga.miuix.kmp.basic.ButtonDefaults.buttonColors()
        }
    Button(onClick = onClick, enabled = enabled, modifier = modifier, colors = colors) {
        // Text colour goes by priority: disabled wins over primary, so a disabled primary button
        // shows muted text, not onBlue.
        Text(
            label,
            color = if (!enabled) muted else if (primary) onBlue else blue,
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun WmsInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    numeric: Boolean = false,
    singleLine: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // numeric only switches the keyboard type; the text itself is not filtered, so onChange can
    // still receive non-digit input, for example from a paste.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = label,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text),
    )
}

/** One option of [WmsChoiceField]: the id that is saved and the label that is shown. */
data class WmsChoice(val id: String, val label: String)

/** 按可读名称选择，保存的仍是选项 id。 */
@Composable
fun WmsChoiceField(
    label: String,
    value: String,
    choices: List<WmsChoice>,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "请选择",
) {
    var open by remember { mutableStateOf(false) }
    /**
     * Shows the label of the choice whose id equals value; if none matches, it shows the raw
     * value, and if value is blank, the hint. Example: value "A7" with no choice of that id shows
     * "A7"; value "" shows the hint.
     */
    val selected = choices.firstOrNull { it.id == value }?.label ?: value.ifBlank { hint }
    WmsCard(modifier, PaddingValues(0.dp)) {
        // The click is turned off when choices is empty, so the dialog never opens with nothing to
        // pick.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = choices.isNotEmpty()) { open = true }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(label, color = muted, fontSize = 12.sp)
                Text(
                    selected,
                    color = ink,
                    fontSize = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = muted)
        }
    }
    if (open) {
        // query is remembered inside the open branch, so it is dropped when the dialog closes and
        // every opening starts with an empty search.
        var query by remember { mutableStateOf("") }
        WindowDialog(show = true, title = label, onDismissRequest = { open = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The search field appears only for more than 10 choices; with 10 or fewer, query
                // stays empty and the filter keeps every choice, since any label contains "".
                if (choices.size > 10) {
                    WmsInput("搜索", query, { query = it }, singleLine = true)
                }
                val filtered =
                    choices.filter {
                        // Matching is a trimmed, case-insensitive substring test on the labels
                        // only, never on the ids.
                        it.label.contains(query.trim(), ignoreCase = true)
                    }
                LazyColumn(
                    Modifier.weight(1f, fill = false),
                    contentPadding = PaddingValues(bottom = 6.dp),
                ) {
                    if (filtered.isEmpty()) item { Text("") }
                    // A tap reports the chosen id, not the label, and closes the dialog in the
                    // same step.
                    items(filtered) { choice ->
                        Text(
                            choice.label,
                            Modifier
                                .fillMaxWidth()
                                .clickable { onChange(choice.id); open = false }
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            color = ink,
                        )
                    }
                }
                NativeAction("取消", { open = false })
            }
        }
    }
}

@Composable
fun WmsDateField(
    label: String,
    value: LocalDate,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The button text is the label followed by LocalDate.toString, which gives the date as
    // year-month-day.
    NativeAction(
        "$label $value",
        remember(context, value, onChange) {
            {
                // DatePickerDialog counts months from 0 while LocalDate counts from 1: a picked
                // March arrives as month 2 and becomes LocalDate.of(year, 3, day), and
                // value.monthValue - 1 does the reverse to preset the picker.
                DatePickerDialog(
                    context,
                    { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day)) },
                    value.year,
                    value.monthValue - 1,
                    value.dayOfMonth,
                ).show()
            }
        },
        modifier = modifier,
    )
}

/** 确认对话框：取消与确认两个按钮。 */
@Composable
fun WmsConfirm(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "确认",
) {
    // show is always true, so the caller decides visibility by composing this or not; neither
    // button removes the dialog by itself, so onConfirm and onDismiss must make the caller stop
    // composing it.
    WindowDialog(show = true, title = title, onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(message, color = ink, fontSize = 14.sp)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            ) {
                NativeAction("取消", onDismiss)
                NativeAction(confirmText, onConfirm, primary = true)
            }
        }
    }
}

@Composable
fun WmsValue(
    label: String,
    value: String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 0.42 and 0.58 weights split the width left after the 12 dp gap, so labels line up in
        // one column across rows.
        Text(label, color = muted, fontSize = 13.sp, modifier = Modifier.weight(0.42f))
        Text(
            value.ifBlank { "—" },
            color = ink,
            fontSize = 14.sp,
            modifier = Modifier.weight(0.58f),
        )
    }
}

@Composable
fun rememberWmsDocumentSaver(onResult: (String) -> Unit = {}): (String, ByteArray) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // pendingBytes holds the data between opening the save screen and getting its result, and also
    // marks that a save is in progress.
    var pendingBytes by remember { mutableStateOf<ByteArray?>(null) }
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { uri ->
            val bytes = pendingBytes
            // It is cleared before uri is checked, so a cancelled save screen (null uri) also
            // frees the saver for the next call.
            pendingBytes = null
            if (uri != null && bytes != null) {
                scope.launch {
                    // A null stream from the resolver means nothing is written. The write runs off
                    // the main thread, and a target that cannot be opened or written is reported.
                    try {
                        withContext(Dispatchers.IO) {
                            context.contentResolver.openOutputStream(uri)?.use { stream ->
                                stream.write(bytes)
                            }
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so that a coroutine stopped with its scope ends
                        // quietly instead of being reported as a failed save.
                        throw cancelled
                    } catch (_: Exception) {
                        onResult("无法保存文件")
                    }
                }
            }
        }
    return remember(launcher, onResult) {
        { filename, bytes ->
            if (pendingBytes == null) {
                pendingBytes = bytes
                try {
                    launcher.launch(filename)
                } catch (_: Exception) {
                    // If the save screen cannot be launched, the stored bytes are dropped so later
                    // saves are not blocked.
                    pendingBytes = null
                    onResult("无法打开保存窗口")
                }
            }
        }
    }
}

fun wmsCsv(
    headers: List<String>,
    rows: List<List<String>>,
): ByteArray {
    val text =
        buildString {
            // U+FEFF encodes in UTF-8 as a byte order mark at the start of the file, which
            // spreadsheet programs use to recognise UTF-8 text.
            append('\ufeff')
            fun line(cells: List<String>) {
                cells.joinToString(",") { cell ->
                    // 以公式字符开头且不是数字的单元格加前缀 '，避免被表格软件当作公式。
                    val guarded =
                        if (cell.trimStart().firstOrNull() in setOf('=', '+', '-', '@') &&
                            cell.trim().toBigDecimalOrNull() == null
                        ) {
                            "'$cell"
                        } else {
                            cell
                        }
                    "\"" + guarded.replace("\"", "\"\"") + "\""
                }.also(::append)
                // Every line ends with CRLF, the last one included; with no rows the file holds
                // only the BOM and the header line.
                append("\r\n")
            }
            line(headers)
            rows.forEach(::line)
        }
    return text.toByteArray(Charsets.UTF_8)
}

/** 页面加载中：居中的进度圈。 */
@Composable
fun NativeLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = blue)
    }
}

/** 加载失败：错误信息与重试按钮。 */
@Composable
fun NativeErrorCard(message: String, onRetry: () -> Unit) {
    WmsCard(Modifier.padding(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(message, color = danger, fontSize = 14.sp)
            NativeAction("重试", onRetry)
        }
    }
}

@Composable
fun NativeEmpty(text: String) = WmsEmptyState(text, modifier = Modifier.padding(horizontal = 16.dp))

/** 一条提示，颜色由调用方给出。 */
@Composable
fun NativeNotice(text: String, color: Color = blue) {
    // Padding is applied before and after the background, so the 16/8 dp padding stays outside the
    // 9 % tint and the 12 dp padding lies inside it.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(color.copy(alpha = 0.09f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        color = color,
        fontSize = 13.sp,
    )
}

@Composable
fun WmsOutlinedInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = muted, fontSize = 14.sp) },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
    )
}

@Composable
fun WmsCheckboxOption(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A tap anywhere on the row sends the opposite of checked, which is also the value the
    // checkbox sends when it is tapped itself, so both paths report the same change.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, color = ink, fontSize = 14.sp)
    }
}
