/*
 * Shows and edits an account's mail connection settings and its mail filter rules, loading both
 * from the server through Api and posting changes back. Two independent account tasks guard the
 * two halves, so each has its own busy flag, error and notice, and refresh starts both. The saved
 * secrets are never shown: the screen only learns whether they are configured, while new values or
 * clear requests wait in separate state until a save encodes them into the payload. The filter
 * add, edit and delete flows each go through a dialog that is opened by setting nullable state
 * (editing or deleting) and closed by setting it back to null.
 */
package com.galvelia.warehouse

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Server paths passed to nativeGet and nativePost; the first fetches the current settings and the
 * second saves them.
 */
private const val MAIL_SETTINGS = "email/native_config.php"

private const val MAIL_SAVE = "email/save_email_config.php"

/**
 * Paths for listing, saving, deleting and fetching the detail of filter rules, used by readFilters
 * and the filter dialogs.
 */
private const val FILTER_LIST = "email/getEmailFilterList.php"

private const val FILTER_SAVE = "email/save_email_filter.php"

private const val FILTER_DELETE = "email/delete_email_filter.php"

private const val FILTER_DETAIL = "email/getEmailFilterConfig.php"

/**
 * linkedMapOf keeps insertion order, so the choice list shows the providers in this order; the
 * keys are what is stored and sent as emailType, and readConfig maps any key not listed here to
 * "custom".
 */
private val emailTypes = linkedMapOf(
    "qq" to "QQ \u90ae\u7bb1",
    "sina" to "\u65b0\u6d6a\u90ae\u7bb1",
    "163" to "163 \u90ae\u7bb1",
    "custom" to "\u81ea\u5b9a\u4e49\u90ae\u7bb1",
)

/**
 * The whole screen keeps its state in remember blocks, so a new Api instance reloads the data but
 * does not reset the state objects themselves.
 */
@Composable
fun AccountMailSettings(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    // Separate tasks let the filter list refresh or fail without blocking the settings form, and
    // the reverse.
    val settingsTask = rememberAccountTask()
    val filtersTask = rememberAccountTask()
    // Only readConfig sets this to true; until then no settings panels are composed and every
    // settings control stays disabled.
    var loaded by remember { mutableStateOf(false) }
    // fields is the editable copy and savedFields is the last server snapshot; both come from the
    // same readConfig result, so restoring simply copies savedFields back.
    var fields by remember { mutableStateOf(MailFields()) }
    var savedFields by remember { mutableStateOf(MailFields()) }
    // Server-reported flags only; the secrets themselves are never read back.
    var authorizationSet by remember { mutableStateOf(false) }
    var sendKeySet by remember { mutableStateOf(false) }
    // Pending secret changes: a non-empty value means replace, and a clear flag means erase, which
    // takes precedence over any typed value.
    var authorization by remember { mutableStateOf("") }
    var sendKey by remember { mutableStateOf("") }
    var clearAuthorization by remember { mutableStateOf(false) }
    var clearSendKey by remember { mutableStateOf(false) }
    var showSecretDialog by remember { mutableStateOf(false) }
    // Null until the first list arrives, which hides the whole filter section; an empty list
    // instead shows the empty-state message.
    var filters by remember { mutableStateOf<List<JSONObject>?>(null) }
    // A non-null value opens the rule dialog; a blank id means a new rule, which also unlocks
    // address editing and extra recipient rows.
    var editing by remember { mutableStateOf<MailFilter?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on both tasks, the api and the callback, so the lambda passed to AccountPage is
    // rebuilt only when one of them changes.
    val refresh: () -> Unit = remember(settingsTask, filtersTask, api, onExpired) {
        {
            settingsTask.run(onExpired) { readConfig(api, { fields = it }, { savedFields = it }, { authorizationSet = it }, { sendKeySet = it }, { loaded = it }) }
            filtersTask.run(onExpired) { readFilters(api) { filters = it } }
        }
    }
    // Runs once on first composition and again whenever a different api instance is passed in.
    LaunchedEffect(api) { refresh() }
    // Editing is blocked both before the first load and while a settings request is running, so a
    // save cannot overlap a reload.
    val editable = loaded && !settingsTask.busy
    // The address must be valid, the notice recipient may be blank, and each port must be blank or
    // 1..65535; for example smtpPort "0" disables saving, while "" keeps it enabled.
    val configurationValid = validMail(fields.address) && (fields.recipient.isBlank() || validMail(fields.recipient)) && validMailPort(fields.smtpPort) && validMailPort(fields.imapPort)
    AccountPage("\u90ae\u7bb1\u8bbe\u7f6e", onBack, refresh, settingsTask.busy || filtersTask.busy) {
        AccountFeedback(settingsTask)
        if (loaded) {
            AccountPanel("\u8fde\u63a5\u8bbe\u7f6e") {
                AccountField("\u6536\u4ef6\u90ae\u7bb1", fields.address, { fields = fields.copy(address = it) }, editable, keyboardType = KeyboardType.Email)
                AccountChoice("\u90ae\u7bb1\u7c7b\u578b", fields.type, emailTypes, { fields = fields.withProvider(it) }, editable)
                AccountField("\u901a\u77e5\u63a5\u6536\u90ae\u7bb1", fields.recipient, { fields = fields.copy(recipient = it) }, editable, keyboardType = KeyboardType.Email)
                AccountField("Server\u91713 UID", fields.uid, { fields = fields.copy(uid = it) }, editable)
            }
            AccountPanel("\u90ae\u4ef6\u670d\u52a1\u5668") {
                // Server hosts and ports can be edited only for the "custom" type; choosing a
                // listed provider goes through withProvider instead.
                val serverEditable = editable && fields.type == "custom"
                AccountField("\u53d1\u4ef6\u670d\u52a1\u5668\uff08SMTP\uff09", fields.smtpServer, { fields = fields.copy(smtpServer = it) }, serverEditable)
                AccountField("\u53d1\u4ef6\u7aef\u53e3", fields.smtpPort, { fields = fields.copy(smtpPort = it) }, serverEditable, keyboardType = KeyboardType.Number)
                AccountField("\u6536\u4ef6\u670d\u52a1\u5668\uff08IMAP\uff09", fields.imapServer, { fields = fields.copy(imapServer = it) }, serverEditable)
                AccountField("\u6536\u4ef6\u7aef\u53e3", fields.imapPort, { fields = fields.copy(imapPort = it) }, serverEditable, keyboardType = KeyboardType.Number)
            }
            AccountPanel("\u6388\u6743\u4fe1\u606f") {
                AccountFact(
                    "\u90ae\u7bb1\u6388\u6743\u7801",
                    when {
                        clearAuthorization -> "\u5f85\u6e05\u9664"
                        authorization.isNotBlank() -> "\u5f85\u66f4\u65b0"
                        authorizationSet -> "\u5df2\u914d\u7f6e"
                        else -> "\u672a\u914d\u7f6e"
                    },
                )
                AccountFact(
                    "Server\u9171 SendKey",
                    when {
                        clearSendKey -> "\u5f85\u6e05\u9664"
                        sendKey.isNotBlank() -> "\u5f85\u66f4\u65b0"
                        sendKeySet -> "\u5df2\u914d\u7f6e"
                        else -> "\u672a\u914d\u7f6e"
                    },
                )
                // Opens the secret dialog, which works on drafts and changes the pending state
                // only when confirmed.
                NativeAction(
                    "\u7f16\u8f91\u6388\u6743\u4fe1\u606f",
                    { showSecretDialog = true },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Restores the form locally from savedFields and discards pending secret changes
                // without any server call.
                NativeAction(
                    "\u6062\u590d\u5df2\u4fdd\u5b58\u8bbe\u7f6e",
                    {
                        fields = savedFields
                        clearSecretInputs(
                            { authorization = it },
                            { sendKey = it },
                            { clearAuthorization = it },
                            { clearSendKey = it },
                        )
                    },
                    enabled = editable,
                    modifier = Modifier.weight(1f),
                )
                NativeAction(
                    "\u4fdd\u5b58\u90ae\u7bb1\u8bbe\u7f6e",
                    {
                        // Save flow: post, clear pending secrets, close the dialog, set a notice,
                        // then reload so savedFields and the configured flags match what the
                        // server now holds.
                        settingsTask.run(onExpired) {
                            accountChecked(
                                api.nativePost(
                                    MAIL_SAVE,
                                    accountJson(
                                        "emailAddress" to fields.address.trim(),
                                        "authCode" to when {
                                            clearAuthorization -> ""
                                            authorization.isNotEmpty() -> authorization
                                            else -> AUTH_CODE_UNCHANGED
                                        },
                                        "uid" to fields.uid.trim(),
                                        "emailType" to fields.type,
                                        "recipient_email" to fields.recipient.trim(),
                                        "smtpServer" to fields.smtpServer.trim(),
                                        "smtpPort" to fields.smtpPort.trim(),
                                        "imapServer" to fields.imapServer.trim(),
                                        "imapPort" to fields.imapPort.trim(),
                                    ).also { payload ->
                                        if (clearSendKey || sendKey.isNotEmpty()) payload.put("sendKeys", if (clearSendKey) "" else sendKey)
                                    },
                                )
                            )
                            // Reached only if accountChecked returns without throwing, so a failed
                            // save keeps the user's pending secrets for a retry.
                            clearSecretInputs(
                                { authorization = it },
                                { sendKey = it },
                                { clearAuthorization = it },
                                { clearSendKey = it },
                            )
                            showSecretDialog = false
                            settingsTask.notice = "\u90ae\u7bb1\u8bbe\u7f6e\u5df2\u4fdd\u5b58"
                            // Runs inside the same task, so the busy state covers both the save
                            // and the reload.
                            readConfig(api, { fields = it }, { savedFields = it }, { authorizationSet = it }, { sendKeySet = it }, { loaded = it })
                        }
                    },
                    enabled = editable && configurationValid,
                    modifier = Modifier.weight(1f),
                    primary = true,
                )
            }
        }
        AccountFeedback(filtersTask)
        // The filter section appears only once a list has loaded, even if the settings half
        // failed.
        filters?.let { items ->
            SectionTitle("\u5173\u6ce8\u90ae\u7bb1", "${items.size} \u6761")
            NativeAction("\u6dfb\u52a0\u5173\u6ce8\u90ae\u7bb1", {
                // Clears the previous error first because the rule dialog shows filtersTask.error,
                // and an old error would otherwise appear in a fresh dialog.
                filtersTask.error = ""
                editing = MailFilter()
            }, enabled = !filtersTask.busy, modifier = Modifier.fillMaxWidth(), primary = true)
            if (items.isEmpty()) AccountMessage("\u5c1a\u672a\u8bbe\u7f6e\u5173\u6ce8\u90ae\u7bb1\u3002")
            items.forEach { item ->
                val id = accountString(item, "id")
                // List items without an id are skipped, since editing and deleting both need it.
                if (id.isNotBlank()) {
                    val address = accountString(item, "email_address")
                    // The title falls back to the address when the nickname is blank.
                    AccountPanel(accountString(item, "nickname").ifBlank { address }, address) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            NativeAction(
                                "\u7f16\u8f91\u89c4\u5219",
                                {
                                    // Fetches the full rule before opening the dialog; the edit
                                    // form always gets exactly one recipient, and each tag list
                                    // becomes newline-separated text.
                                    filtersTask.run(onExpired) {
                                        val detail = accountChecked(api.nativePost(FILTER_DETAIL, accountJson("id" to id))).getJSONObject("data")
                                        editing = MailFilter(
                                            id = id,
                                            recipients = listOf(MailRecipient(accountString(detail, "email_address"), accountString(detail, "nickname"))),
                                            headers = formatMailTags(detail.opt("filter_header")),
                                            backup = formatMailTags(detail.opt("backup_header")),
                                            keywords = formatMailTags(detail.opt("filter_keywords")),
                                            sheet = accountString(detail, "target_sheet"),
                                            dates = accountString(detail, "date_columns"),
                                        )
                                    }
                                },
                                enabled = !filtersTask.busy,
                                modifier = Modifier.weight(1f),
                            )
                            // Only records the item; the confirmation dialog near the end performs
                            // the request.
                            NativeAction("\u5220\u9664\u89c4\u5219", { deleting = item }, enabled = !filtersTask.busy, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
    // The drafts are remembered inside this branch, so each opening starts from the current
    // pending values and cancelling simply discards them.
    if (showSecretDialog) {
        var authorizationDraft by remember { mutableStateOf(authorization) }
        var sendKeyDraft by remember { mutableStateOf(sendKey) }
        var clearAuthorizationDraft by remember { mutableStateOf(clearAuthorization) }
        var clearSendKeyDraft by remember { mutableStateOf(clearSendKey) }
        // SecureOn sets the window's secure flag, which blocks screenshots and screen recording of
        // the dialog while secrets are typed.
        AlertDialog(
            onDismissRequest = { showSecretDialog = false },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
            title = { Text("\u7f16\u8f91\u6388\u6743\u4fe1\u606f", color = ink) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The input is disabled while a clear is requested, so a typed value cannot
                    // conflict with the clear.
                    AccountField(
                        "\u65b0\u90ae\u7bb1\u6388\u6743\u7801",
                        authorizationDraft,
                        { authorizationDraft = it },
                        !clearAuthorizationDraft,
                        true,
                        hint = "\u7559\u7a7a\u4fdd\u7559\u5df2\u4fdd\u5b58\u7684\u6388\u6743\u7801",
                    )
                    // A clear switch is offered only when the server reports a stored code,
                    // because there is nothing to clear otherwise.
                    if (authorizationSet) {
                        AccountSwitch(
                            "\u6e05\u9664\u90ae\u7bb1\u6388\u6743\u7801",
                            clearAuthorizationDraft,
                            true,
                        ) { clearAuthorizationDraft = it }
                    }
                    AccountField(
                        "\u65b0 Server\u9171 SendKey",
                        sendKeyDraft,
                        { sendKeyDraft = it },
                        !clearSendKeyDraft,
                        true,
                        hint = "\u7559\u7a7a\u4fdd\u7559\u5df2\u4fdd\u5b58\u7684 SendKey",
                    )
                    if (sendKeySet) {
                        AccountSwitch(
                            "\u6e05\u9664 SendKey",
                            clearSendKeyDraft,
                            true,
                        ) { clearSendKeyDraft = it }
                    }
                }
            },
            confirmButton = {
                NativeAction(
                    "\u5b8c\u6210",
                    {
                        // Applies the drafts; when a clear is requested the pending value is
                        // forced to empty so the save payload picks the clear branch.
                        authorization = if (clearAuthorizationDraft) "" else authorizationDraft
                        sendKey = if (clearSendKeyDraft) "" else sendKeyDraft
                        clearAuthorization = clearAuthorizationDraft
                        clearSendKey = clearSendKeyDraft
                        showSecretDialog = false
                    },
                    primary = true,
                )
            },
            dismissButton = { NativeAction("\u53d6\u6d88", { showSecretDialog = false }) },
        )
    }
    // The rule dialog rebuilds the rule through copies on every keystroke, so these checks are
    // recomputed on each edit.
    editing?.let { rule ->
        val invalidRecipient = rule.recipients.any { !validMail(it.address) || it.nickname.isBlank() }
        val duplicate = rule.recipients.map { it.address.trim().lowercase() }.distinct().size != rule.recipients.size
        AlertDialog(
            onDismissRequest = { if (!filtersTask.busy) editing = null },
            title = { Text(if (rule.id.isBlank()) "\u6dfb\u52a0\u5173\u6ce8\u90ae\u7bb1" else "\u7f16\u8f91\u7b5b\u9009\u89c4\u5219", color = ink) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    rule.recipients.forEachIndexed { index, recipient ->
                        if (index > 0) WmsDivider()
                        // Addresses are fixed for existing rules (non-blank id) and editable only
                        // when adding.
                        AccountField("\u5173\u6ce8\u90ae\u7bb1", recipient.address, { editing = rule.editRecipient(index, recipient.copy(address = it)) }, !filtersTask.busy && rule.id.isBlank(), false, KeyboardType.Email)
                        AccountField("\u6635\u79f0 / \u4ed3\u5e93\u540d", recipient.nickname, { editing = rule.editRecipient(index, recipient.copy(nickname = it)) }, !filtersTask.busy)
                        // The remove button appears only with two or more rows, so this button can
                        // never empty the list.
                        if (rule.recipients.size > 1) NativeAction("\u79fb\u9664\u6b64\u884c", { editing = rule.copy(recipients = rule.recipients.toMutableList().apply { removeAt(index) }) }, enabled = !filtersTask.busy)
                    }
                    // Extra recipients can be added only to a new rule.
                    if (rule.id.isBlank()) NativeAction("\u518d\u6dfb\u52a0\u4e00\u4e2a\u90ae\u7bb1", { editing = rule.copy(recipients = rule.recipients + MailRecipient()) }, enabled = !filtersTask.busy, modifier = Modifier.fillMaxWidth())
                    WmsDivider()
                    AccountHint("\u6bcf\u884c\u586b\u5199\u4e00\u4e2a\u6807\u9898\u6216\u5173\u952e\u8bcd\u3002")
                    AccountField("\u9996\u884c\u6807\u9898", rule.headers, { editing = rule.copy(headers = it) }, !filtersTask.busy, singleLine = false)
                    AccountField("\u5907\u7528\u6807\u9898", rule.backup, { editing = rule.copy(backup = it) }, !filtersTask.busy, singleLine = false)
                    AccountField("\u7b5b\u9009\u5173\u952e\u8bcd", rule.keywords, { editing = rule.copy(keywords = it) }, !filtersTask.busy, singleLine = false)
                    AccountField("\u6307\u5b9a\u5de5\u4f5c\u8868\uff08\u53ef\u9009\uff09", rule.sheet, { editing = rule.copy(sheet = it) }, !filtersTask.busy)
                    AccountField("\u65e5\u671f\u5217\u89c4\u5219\uff08\u53ef\u9009\uff09", rule.dates, { editing = rule.copy(dates = it) }, !filtersTask.busy, hint = "\u6b63\u5219\u8868\u8fbe\u5f0f\u6216\u9017\u53f7\u5206\u9694\u7684\u5217\u540d")
                    if (filtersTask.error.isNotBlank()) Text(filtersTask.error, color = danger, fontSize = 13.sp)
                }
            },
            confirmButton = {
                NativeAction("\u4fdd\u5b58\u89c4\u5219", {
                    // Addresses and nicknames go as parallel arrays in row order, and each tag
                    // field becomes a de-duplicated array of its non-blank lines.
                    filtersTask.run(onExpired) {
                        accountChecked(
                            api.nativePost(
                                FILTER_SAVE,
                                accountJson(
                                    "emailAddresses" to JSONArray(rule.recipients.map { it.address.trim() }),
                                    "nicknames" to JSONArray(rule.recipients.map { it.nickname.trim() }),
                                    "headers" to parseMailTags(rule.headers),
                                    "backup" to parseMailTags(rule.backup),
                                    "keywords" to parseMailTags(rule.keywords),
                                    "sheet" to rule.sheet.trim(),
                                    "dates" to rule.dates.trim(),
                                ),
                            )
                        )
                        // The dialog closes only after the server accepted the rule; on failure it
                        // stays open and shows the task error.
                        editing = null
                        readFilters(api) { filters = it }
                    }
                }, enabled = !filtersTask.busy && !invalidRecipient && !duplicate, primary = true)
            },
            dismissButton = { NativeAction("\u53d6\u6d88", { if (!filtersTask.busy) editing = null }, enabled = !filtersTask.busy) },
        )
    }
    // The confirmation closes before the request starts, and the list item object itself is posted
    // as the delete body.
    deleting?.let { rule ->
        WmsConfirm(
            "\u5220\u9664\u90ae\u7bb1\u89c4\u5219",
            "\u786e\u8ba4\u5220\u9664 ${accountString(rule, "email_address")} \u7684\u7b5b\u9009\u89c4\u5219\uff1f",
            { deleting = null },
            {
                deleting = null
                filtersTask.run(onExpired) {
                    accountChecked(api.nativePost(FILTER_DELETE, rule))
                    readFilters(api) { filters = it }
                }
            },
            "\u5220\u9664",
        )
    }
}

/**
 * Missing data yields empty fields, an unknown email_type becomes "custom", and each configured
 * flag is true only when the server sends boolean true; loaded is set last, after every other
 * value.
 */
private suspend fun readConfig(
    api: Api,
    setFields: (MailFields) -> Unit,
    setSavedFields: (MailFields) -> Unit,
    setAuthorizationSet: (Boolean) -> Unit,
    setSendKeySet: (Boolean) -> Unit,
    setLoaded: (Boolean) -> Unit,
) {
    val payload = accountChecked(api.nativeGet(MAIL_SETTINGS))
    val data = payload.optJSONObject("data")
    val values = data?.let {
        MailFields(
            address = accountString(it, "email_address"),
            type = accountString(it, "email_type").takeIf(emailTypes::containsKey) ?: "custom",
            uid = accountString(it, "uid"),
            recipient = accountString(it, "recipient_email"),
            smtpServer = accountString(it, "smtp_server"),
            smtpPort = accountString(it, "smtp_port"),
            imapServer = accountString(it, "imap_server"),
            imapPort = accountString(it, "imap_port"),
        )
    } ?: MailFields()
    setFields(values)
    setSavedFields(values)
    setAuthorizationSet(data?.optBoolean("auth_code_configured") == true)
    setSendKeySet(data?.optBoolean("send_key_configured") == true)
    setLoaded(true)
}

/**
 * accountChecked runs before the setter, so a failed request leaves the previous list in place.
 */
private suspend fun readFilters(api: Api, setFilters: (List<JSONObject>) -> Unit) {
    val payload = accountChecked(api.nativeGet(FILTER_LIST))
    setFilters(accountObjects(payload.optJSONArray("data")))
}

/**
 * Resets both pending secrets and both clear flags, so the next save sends the keep-unchanged
 * marker and omits sendKeys.
 */
private fun clearSecretInputs(
    setAuthorization: (String) -> Unit,
    setSendKey: (String) -> Unit,
    setClearAuthorization: (Boolean) -> Unit,
    setClearSendKey: (Boolean) -> Unit,
) {
    setAuthorization("")
    setSendKey("")
    setClearAuthorization(false)
    setClearSendKey(false)
}

/**
 * Trims first, so surrounding spaces do not fail Android's Patterns.EMAIL_ADDRESS check.
 */
private fun validMail(value: String) = Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()

/**
 * Blank means "not set" and passes; otherwise " 587 " parses to 587 and passes, while "70000" or
 * "abc" fail.
 */
private fun validMailPort(value: String) = value.isBlank() || value.trim().toIntOrNull()?.let { it in 1..65535 } == true

/**
 * Splits text into lines, trims them, drops blanks and keeps the first occurrence of duplicates;
 * for example "A\n\n b \nA" becomes ["A","b"].
 */
private fun parseMailTags(value: String) = JSONArray(value.lineSequence().map(String::trim).filter(String::isNotBlank).toList().distinct())

/**
 * Turns what accountData returns into editable text: an array becomes one entry per line, a string
 * passes through unchanged, and anything else becomes empty.
 */
private fun formatMailTags(value: Any?) = when (val data = accountData(value)) {
    is JSONArray -> accountStrings(data).joinToString("\n")
    is String -> data
    else -> ""
}

// Sent as the authorization code when the stored one should be kept.
private const val AUTH_CODE_UNCHANGED = "**********"
