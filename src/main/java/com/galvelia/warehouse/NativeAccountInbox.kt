/*
 * Two account pages backed by the mailbox endpoints: the inbox fetches the message list on entry
 * and lets one message at a time unfold into its body and attachment save buttons, and the Excel
 * page uploads a picked spreadsheet and lists the per-sheet results the server returns. Each page
 * owns a task from rememberAccountTask; every network call runs through task.run with onExpired,
 * and the task's busy flag is handed to AccountPage and disables the buttons that start work.
 */
package com.galvelia.warehouse

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

// The enterprise mailbox's messages, each with its attachments ("index", "name", "size").
private const val INBOX_API = "email/native_messages.php"
/**
 * The analysis upload sends no form fields, only the picked file under the part name "file".
 */
private const val EXCEL_API = "email/excel_analysis.php"

@Composable
internal fun AccountInbox(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // One task covers both the list refresh and the attachment downloads, so while either runs the
    // attachment buttons stay disabled.
    val task = rememberAccountTask()
    // Null means not loaded yet, which differs from an empty list: the empty-inbox message appears
    // only after a load has returned.
    val messages = remember { mutableStateOf<List<JSONObject>?>(null) }
    // A blank id means every message is folded.
    val expandedId = remember { mutableStateOf("") }
    // Save failures land in task.error, beside the errors of task runs, instead of in a toast.
    val save = rememberWmsDocumentSaver { task.error = it }
    // Remembered on task, onExpired and api, so the page and the effect keep one lambda until one
    // of them changes; each run replaces the whole list.
    val refresh = remember(task, onExpired, api) { { task.run(onExpired) { messages.value = accountList(api.nativeGet(INBOX_API)) } } }
    // Loads once on entry and again whenever a different api is passed.
    LaunchedEffect(api) { refresh() }
    AccountPage("企业邮箱", onBack, refresh, task.busy) {
        AccountFeedback(task)
        NativeAction("Excel 分析", { onOpen("Excel 分析", "email/excel_analysis.html") }, modifier = Modifier.fillMaxWidth())
        messages.value?.let { list ->
            if (list.isEmpty()) AccountMessage("收件箱暂无邮件。")
            list.forEach { message ->
                val id = accountString(message, "id")
                AccountPanel(accountString(message, "subject").ifBlank { "（无主题）" }, listOf(accountString(message, "from"), accountString(message, "received_at")).filter { it.isNotBlank() }.joinToString(" · ")) {
                    // expandedId holds a single id, so opening one message folds any other; a
                    // message with a blank id never unfolds, because its view button is disabled.
                    if (id.isNotBlank() && expandedId.value == id) {
                        AccountHint(accountString(message, "body"))
                        accountObjects(message.optJSONArray("attachments")).forEach { item ->
                            val name = accountString(item, "name")
                            NativeAction("保存附件 $name", { task.run(onExpired) { downloadInboxAttachment(api, message, item, save, name) } }, !task.busy, modifier = Modifier.fillMaxWidth())
                        }
                        NativeAction("收起", { expandedId.value = "" }, modifier = Modifier.fillMaxWidth())
                    } else {
                        NativeAction("查看邮件", { expandedId.value = id }, id.isNotBlank(), modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
internal fun AccountExcelAnalysis(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    val task = rememberAccountTask()
    val sheets = remember { mutableStateOf<List<JSONObject>?>(null) }
    // OpenDocument yields null when the picker is cancelled, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) task.run(onExpired) { sheets.value = accountList(api.nativeUpload(EXCEL_API, emptyMap(), listOf("file" to uri))) }
    }
    // The page's refresh clears the results instead of re-running the analysis, since the picked
    // file is not kept.
    AccountPage("Excel 分析", onBack, { sheets.value = null }, task.busy) {
        AccountFeedback(task)
        AccountPanel("分析 Excel 文件", "选择 .xlsx 文件，按关注邮箱的筛选规则提取各工作表的数据。") {
            // The picker offers only documents of the .xlsx MIME type.
            NativeAction("选择 Excel 文件", { picker.launch(arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) }, !task.busy, true, Modifier.fillMaxWidth())
        }
        sheets.value?.let { list ->
            if (list.isEmpty()) AccountMessage("文件中没有工作表。")
            list.forEach { sheet ->
                AccountPanel(accountString(sheet, "sheet"), "${sheet.optInt("rows")} 行数据") {
                    AccountHint("表头：" + accountStrings(sheet.optJSONArray("headers")).joinToString("、"))
                    // opt passes the "matched" value through with whatever JSON type it has, or
                    // null when absent.
                    AccountDataRows(sheet.opt("matched"))
                }
            }
        }
    }
}
