/*
 * Renders the account's notification inbox as a Compose screen and drives its server calls.
 * AccountNotifications keeps the loaded list, the server's unread count, the number of rows shown
 * and which dialog is open in remembered state. readNotices fills the list and count from the
 * notifications endpoint. changeNotice posts a read or archive action, then calls readNotices
 * again so the screen matches the server. Both network paths run inside the shared account task,
 * whose busy flag also disables buttons.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

import top.yukonga.miuix.kmp.basic.Text

private const val NOTICES_API = "dashboards/get_notifications.php"
private const val NOTICE_ACTION_API = "dashboards/dismiss_notification.php"
/**
 * Rows revealed per step: the inbox first shows 12 notices and each tap of the expand button adds
 * 12 more, so 30 notices show as 12, then 24, then all 30.
 */
private const val BATCH_SIZE = 12

@Composable
fun AccountNotifications(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    val task = rememberAccountTask()
    // Stays null until the first load finishes, which keeps the inbox panel hidden; an empty list
    // instead shows the empty-inbox message.
    val notices = remember { mutableStateOf<List<JSONObject>?>(null) }
    // Taken from the server's count field rather than counted from the filtered list, so it can
    // differ from the unread rows shown.
    val unreadCount = remember { mutableIntStateOf(0) }
    val visibleCount = remember { mutableIntStateOf(BATCH_SIZE) }
    // Empty means no detail dialog; otherwise it holds the id of the notice whose detail is open.
    val detailId = remember { mutableStateOf("") }
    val confirmReadAll = remember { mutableStateOf(false) }
    val archiveTarget = remember { mutableStateOf<JSONObject?>(null) }
    // Rebuilt only when task, onExpired or api change, so the page's refresh action and the effect
    // below share one lambda.
    val reload = remember(task, onExpired, api) {
        {
            task.run(onExpired) {
                readNotices(api, notices, unreadCount)
            }
        }
    }
    // Loads once on entry and again whenever api changes.
    LaunchedEffect(api) { reload() }
    AccountPage(
        "消息通知",
        onBack,
        reload,
        task.busy
    ) {
        AccountFeedback(task)
        val list = notices.value
        if (list != null) {
            AccountPanel("收件箱", "${unreadCount.intValue} 条未读") {
                NativeAction(
                    "全部标为已读",
                    { confirmReadAll.value = true },
                    !task.busy && unreadCount.intValue > 0,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (list.isEmpty()) AccountMessage("暂无通知。") else {
                val visible = list.take(visibleCount.intValue)
                visible.forEach { item ->
                    val email = accountString(item, "sender_email")
                    // optInt yields 0 for a missing field, so a notice without is_dismissed counts
                    // as unread.
                    val read = item.optInt("is_dismissed") == 1
                    val id = accountString(item, "id")
                    AccountPanel(
                        noticeTitle(item),
                        listOf(
                            if (read) "已读" else "未读",
                            accountString(item, "created_at")
                        ).filter { it.isNotBlank() }.joinToString(" · ")
                    ) {
                        if (email.isNotBlank()) AccountHint(email)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            NativeAction(
                                "查看详情",
                                { detailId.value = id },
                                id.isNotBlank(),
                                modifier = Modifier.weight(1f)
                            )
                            // Unread notices are marked read at once; read ones only open the
                            // archive confirmation, and that confirmation sends the request.
                            NativeAction(
                                if (read) "归档" else "标为已读",
                                {
                                    if (read) {
                                        archiveTarget.value = item
                                    } else {
                                        changeNotice(
                                            task, onExpired, api, notices, unreadCount, id, "read"
                                        )
                                    }
                                },
                                !task.busy && id.isNotBlank(),
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
                // take caps at the list size, so the button disappears once every notice is shown.
                if (list.size > visible.size) {
                    NativeAction(
                        "展开历史通知",
                        { visibleCount.intValue += BATCH_SIZE },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
    val selectedId = detailId.value
    // Looked up again on every composition, so the dialog shows refreshed data after a reload and
    // vanishes if the notice is no longer in the list, even though detailId still holds its id.
    val selected = if (selectedId.isBlank()) null
    else notices.value?.firstOrNull { accountString(it, "id") == selectedId }
    if (selected != null) {
        AlertDialog(
            onDismissRequest = { detailId.value = "" },
            confirmButton = { NativeAction("关闭", { detailId.value = "" }) },
            dismissButton = {
                if (selected.optInt("is_dismissed") == 0) {
                    NativeAction(
                        "标为已读",
                        {
                            changeNotice(
                                task, onExpired, api, notices, unreadCount,
                                accountString(selected, "id"), "read"
                            )
                        },
                        !task.busy
                    )
                }
            },
            title = {
                Text(
                    noticeTitle(selected),
                    color = ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    AccountFact("发送时间", accountString(selected, "created_at"))
                    AccountDataRows(selected.opt("matched_data"))
                    // Task errors are repeated inside the dialog, since it sits above the page's
                    // AccountFeedback.
                    if (task.error.isNotBlank()) AccountHint(task.error)
                }
            }
        )
    }

    if (confirmReadAll.value) {
        WmsConfirm(
            "全部标为已读",
            "将当前账号的 ${unreadCount.intValue} 条未读通知标为已读？",
            { confirmReadAll.value = false },
            {
                // Closes the confirmation before the request starts; the id all targets every
                // notice of the account.
                confirmReadAll.value = false
                changeNotice(task, onExpired, api, notices, unreadCount, "all", "read")
            }
        )
    }
    archiveTarget.value?.let { item ->
        WmsConfirm(
            "归档通知",
            "确认将这条已读通知从收件箱移除？",
            { archiveTarget.value = null },
            {
                // Cleared first so the dialog closes; the id comes from the item captured when the
                // dialog opened.
                archiveTarget.value = null
                changeNotice(
                    task, onExpired, api, notices, unreadCount,
                    accountString(item, "id"), "archive"
                )
            },
            "归档"
        )
    }
}

/**
 * Replaces the list and unread count with the server's current state; both callers run it inside
 * task.run.
 */
private suspend fun readNotices(
    api: Api,
    notices: MutableState<List<JSONObject>?>,
    unreadCount: MutableIntState
) {
    val body = accountChecked(api.nativeGet(NOTICES_API))
    // Drops notices whose matched_data text contains the extraction-failure marker, so they are
    // never listed.
    notices.value = accountObjects(body.optJSONArray("items"))
        .filterNot { accountString(it, "matched_data").contains("提取失败") }
    // Negative counts are clamped to 0, which also keeps the mark-all button disabled.
    unreadCount.intValue = body.optInt("count").coerceAtLeast(0)
}

private fun changeNotice(
    task: AccountTask,
    onExpired: () -> Unit,
    api: Api,
    notices: MutableState<List<JSONObject>?>,
    unreadCount: MutableIntState,
    id: String,
    action: String
) {
    // Blank ids send nothing, in line with the disabled buttons for rows without an id.
    if (id.isBlank()) return
    task.run(onExpired) {
        accountChecked(api.nativePost(
            NOTICE_ACTION_API,
            accountJson("notification_id" to id, "action" to action)
        ))
        // Set only after accountChecked returns for the post; the all id is checked first, so
        // read-all gets its own message whatever the action.
        task.notice = when {
            id == "all" -> "全部通知已标记为已读"
            action == "archive" -> "通知已归档"
            else -> "通知已标记为已读"
        }
        // Re-reads the inbox instead of editing the list locally, so read flags, archived rows and
        // the unread count all come from the server.
        readNotices(api, notices, unreadCount)
    }
}

/**
 * Uses the first file name without its last extension, so report.xlsx gives report and a name with
 * no dot stays whole; a name such as .env would turn blank, so the full name is kept. Without file
 * names it falls back to the sender email, then to a generic label.
 */
private fun noticeTitle(item: JSONObject): String {
    // A file_names value that accountData does not turn into a JSONArray becomes null before
    // reaching accountStrings.
    val name = accountStrings(accountData(item.opt("file_names")) as? JSONArray).firstOrNull()
    if (name != null) return name.substringBeforeLast('.').ifBlank { name }
    return accountString(item, "sender_email").ifBlank { "业务通知" }
}
