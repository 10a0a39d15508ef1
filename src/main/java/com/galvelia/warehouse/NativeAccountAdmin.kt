/*
 * Two admin screens built on a JSON web API: one for managing user roles and access switches, one
 * for setting stored secret values. Each screen holds its data in remembered state and loads it
 * once through a suspend reader run by the account task. The reader also refreshes the CSRF token
 * that every later POST must send. After each successful POST the same reader runs again, so the
 * list and the token are replaced together.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Both maps are insertion-ordered, so role choices and permission switches appear in the order
 * written here; each key is the value sent to the server.
 */
private val roles = linkedMapOf("user" to "\u666e\u901a\u7528\u6237", "admin" to "\u7ba1\u7406\u5458", "super_admin" to "\u8d85\u7ea7\u7ba1\u7406\u5458")
private val accessFields = linkedMapOf("show_tools" to "\u5a31\u4e50\u5de5\u5177", "show_vmi" to "VMI \u7ba1\u7406", "show_hisense" to "\u6d77\u4fe1 / SRM", "allow_notice" to "\u6d88\u606f / \u901a\u77e5")

/**
 * Prefix joined with an endpoint file name, such as get_users.php, to form each request path.
 */
private const val PERMISSION_APIS = "settings/user_permissions/"
/**
 * The same path serves both the GET that lists secrets and the POST that saves one.
 */
private const val SECRETS_API = "settings/secrets/api.php"

@Composable
fun AccountPermissions(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
  val task = rememberAccountTask(); val users = remember { mutableStateOf<List<JSONObject>?>(null) }
  val query = remember { mutableStateOf("") }; val userId = remember { mutableStateOf("") }
  val current = remember { mutableStateOf("") }; val csrf = remember { mutableStateOf("") }; val roleChange = remember { mutableStateOf("") }; val deleting = remember { mutableStateOf(false) }
  // Remembered so the one lambda is shared by the initial load and the page's refresh action; it
  // is rebuilt only if the task, the expiry callback or the api changes.
  val refresh = remember(task, onExpired, api) { { task.run(onExpired) { accountPermissionsReadUsers(api, csrf, current, users) } } }
  // The selected row is found by comparing its "id" string with the stored id, so it becomes null
  // whenever a reload drops that user.
  LaunchedEffect(api) { refresh() }; val all = users.value; val selected = all?.firstOrNull { accountString(it, "id") == userId.value }
  // Actions are allowed only when no request is running and a CSRF token has been loaded.
  val superAdmin = selected != null && selected.optInt("is_super_admin") == 1; val self = userId.value.isNotBlank() && current.value == userId.value; val allowed = !task.busy && csrf.value.isNotBlank()
  AccountPage("\u7528\u6237\u6743\u9650", onBack, refresh, task.busy) {
    // The filter matches the trimmed query, ignoring case, against name, login name, job title or
    // id, so an empty query keeps every row.
    AccountFeedback(task); all?.let { values ->
      val shown = values.filter { row -> listOf("name", "login_name", "job_title", "id").any { accountString(row, it).contains(query.value.trim(), true) } }
      AccountPanel("\u67e5\u627e\u8d26\u53f7", "${shown.size} \u4e2a\u8d26\u53f7") {
        AccountField("\u59d3\u540d\u3001\u767b\u5f55\u540d\u3001\u5c97\u4f4d\u6216 ID", query.value, { query.value = it }, !task.busy)
        // The picker shows the chosen id only while that user passes the filter. Each label joins
        // the name and the login name with " · ", dropping the login name when it equals the name
        // (name "Li" with login "li01" gives "Li · li01").
        WmsChoiceField("\u9009\u62e9\u7528\u6237", shown.firstOrNull { accountString(it, "id") == userId.value }?.let { userId.value }.orEmpty(), if (task.busy) emptyList() else shown.map { row -> WmsChoice(accountString(row, "id"), listOf(accountString(row, "name"), accountString(row, "login_name").takeIf { it != accountString(row, "name") }.orEmpty()).filter { it.isNotBlank() }.joinToString(" \u00b7 ")) }, { userId.value = it }, hint = if (shown.isEmpty()) "\u6ca1\u6709\u5339\u914d\u7684\u7528\u6237" else "\u8bf7\u9009\u62e9")
      }
    }; selected?.takeIf { row -> listOf("name", "login_name", "job_title", "id").any { accountString(row, it).contains(query.value.trim(), true) } }?.let { user ->
      AccountPanel(accountString(user, "name"), accountString(user, "job_title")) {
        // Role and deletion controls below are disabled for the signed-in user's own account.
        AccountFact("\u8d26\u53f7", accountString(user, "login_name") + " \u00b7 ID ${userId.value}" + if (self) " \u00b7 \u5f53\u524d\u8d26\u53f7" else ""); val originalRole = accountString(user, "role")
        AccountChoice("\u89d2\u8272", originalRole, roles, { roleChange.value = it }, allowed && !self)
        if (superAdmin) AccountHint("\u8d85\u7ea7\u7ba1\u7406\u5458\u5177\u6709\u5a31\u4e50\u5de5\u5177\u3001VMI \u4e0e\u6d77\u4fe1 / SRM \u6743\u9650\u3002"); accessFields.forEach { (key, label) ->
          // Super admins hold every access field except notices without an explicit grant.
          val forced = superAdmin && key != "allow_notice"
          // A missing field counts as on for show_vmi and off for the others. Forced switches show
          // as on and cannot be changed, and a toggle sends its key with 1 or 0.
          AccountSwitch(label, forced || user.optInt(key, if (key == "show_vmi") 1 else 0) == 1, allowed && !forced) { accountPermissionsModify(selected, allowed, task, onExpired, api, csrf, current, users, "set_user_perm.php", accountJson(key to if (it) 1 else 0), "\u6743\u9650\u5df2\u66f4\u65b0") }
        }
        // Deletion is offered only for accounts that are neither the current user nor a super
        // admin.
        if (!self && !superAdmin) { WmsDivider(); NativeAction("\u5220\u9664\u7528\u6237", { deleting.value = true }, allowed, modifier = Modifier.fillMaxWidth()) }
      }
    }
  }
  // The chosen role is copied into next before roleChange is cleared, because clearing first would
  // post an empty role.
  if (roleChange.value.isNotBlank() && selected != null && !self) WmsConfirm("\u786e\u8ba4\u53d8\u66f4\u89d2\u8272", "\u5c06 ${accountString(selected, "name")} \u7684\u8d26\u53f7\u89d2\u8272\u6539\u4e3a ${roles[roleChange.value]}\uff1f", { roleChange.value = "" }, { val next = roleChange.value; roleChange.value = ""; accountPermissionsModify(selected, allowed, task, onExpired, api, csrf, current, users, "set_user_role.php", accountJson("role" to next), "\u89d2\u8272\u5df2\u66f4\u65b0") })
  // The body starts empty; accountPermissionsModify adds the target id and the CSRF token before
  // posting.
  if (deleting.value && selected != null && !self && !superAdmin) WmsConfirm("\u5220\u9664\u7528\u6237", "\u786e\u8ba4\u505c\u7528 ${accountString(selected, "name")} \u7684\u8d26\u53f7\uff1f\u5386\u53f2\u4e1a\u52a1\u8bb0\u5f55\u4f1a\u4fdd\u7559\u3002", { deleting.value = false }, { deleting.value = false; accountPermissionsModify(selected, allowed, task, onExpired, api, csrf, current, users, "delete_user.php", JSONObject(), "\u7528\u6237\u5df2\u5220\u9664") }, "\u5220\u9664")
}

/**
 * Stores the CSRF token, the current user's id and the user rows from one GET response, replacing
 * all three on every call.
 */
internal suspend fun accountPermissionsReadUsers(api: Api, csrf: MutableState<String>, current: MutableState<String>, users: MutableState<List<JSONObject>?>) { accountChecked(api.nativeGet("${PERMISSION_APIS}get_users.php")).let { response ->
    csrf.value = accountString(response, "csrf_token")
    current.value = accountString(response, "current_user_id")
    users.value = accountObjects(response.optJSONArray("data"))
  }
}

/**
 * Posts one change for the selected user, then reloads the list.
 */
private fun accountPermissionsModify(selected: JSONObject?, allowed: Boolean, task: AccountTask, onExpired: () -> Unit, api: Api, csrf: MutableState<String>, current: MutableState<String>, users: MutableState<List<JSONObject>?>, endpoint: String, fields: JSONObject, fallback: String) {
  // A row without a numeric id yields -1, and the guard below then skips the request.
  val user = selected ?: return; val id = user.optLong("id", -1L)
  // allowed is the value captured when the screen was composed, so a click made while a request is
  // running does nothing.
  if (allowed && id > 0L) task.run(onExpired) {
    val response = accountChecked(api.nativePost(PERMISSION_APIS + endpoint, fields.put("target_id", id).put("csrf_token", csrf.value)))
    // A blank server message falls back to the caller's text.
    task.notice = accountString(response, "message").ifBlank { fallback }
    accountPermissionsReadUsers(api, csrf, current, users)
  }
}

@Composable
fun AccountSecrets(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
  val task = rememberAccountTask(); val secrets = remember { mutableStateOf<List<JSONObject>?>(null) }; val csrf = remember { mutableStateOf("") }
  val item = remember { mutableStateOf<JSONObject?>(null) }; val replacement = remember { mutableStateOf("") }
  // Clearing the input as well as the item means the next editor opens empty.
  fun closeEditor() { replacement.value = ""; item.value = null }
  val refresh = remember(task, onExpired, api) { { task.run(onExpired) { accountSecretsReadSecrets(api, csrf, secrets) } } }
  LaunchedEffect(api) { refresh() }
  AccountPage("\u5bc6\u94a5\u914d\u7f6e", onBack, refresh, task.busy) {
    AccountFeedback(task); secrets.value?.let { values ->
      if (values.isEmpty()) AccountMessage("\u6682\u65e0\u5bc6\u94a5\u914d\u7f6e\u9879\u3002"); values.forEach { secret ->
        val configured = secret.optBoolean("configured")
        AccountPanel(accountString(secret, "label").ifBlank { accountString(secret, "secret_key") }, if (configured) "\u5df2\u914d\u7f6e" else "\u672a\u914d\u7f6e") {
          // Old error and notice text is cleared so the dialog's error line starts blank.
          NativeAction(if (configured) "\u66f4\u65b0\u5bc6\u94a5" else "\u914d\u7f6e\u5bc6\u94a5", { task.error = ""; task.notice = ""; item.value = secret }, !task.busy && csrf.value.isNotBlank(), modifier = Modifier.fillMaxWidth())
        }
      }
    }
  }
  item.value?.let { secret ->
    val characters = replacement.value.trim(); val valid = characters.isNotBlank() && characters != "**********" && characters.toByteArray().size <= 4096
    // Outside taps are ignored while a save is running.
    AlertDialog(onDismissRequest = { if (!task.busy) closeEditor() },
      confirmButton = { NativeAction("\u4fdd\u5b58\u5bc6\u94a5", { task.run(onExpired) { val response = accountChecked(api.nativePost(SECRETS_API, accountJson("secret_key" to accountString(secret, "secret_key"), "value" to characters, "csrf_token" to csrf.value))); task.notice = accountString(response, "message").ifBlank { "\u5bc6\u94a5\u5df2\u4fdd\u5b58" }; closeEditor(); accountSecretsReadSecrets(api, csrf, secrets) } }, !task.busy && csrf.value.isNotBlank() && valid, true) },
      dismissButton = { NativeAction("\u53d6\u6d88", ::closeEditor, !task.busy) },
      title = { Text(accountString(secret, "label"), color = ink) },
      text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { AccountField("\u65b0\u5bc6\u94a5", replacement.value, { replacement.value = it }, !task.busy, true); if (task.error.isNotBlank()) Text(task.error, color = danger, fontSize = 13.sp) } },
      properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn))
  }
}

internal suspend fun accountSecretsReadSecrets(api: Api, csrf: MutableState<String>, secrets: MutableState<List<JSONObject>?>) {
  // The GET's token replaces the stored one each time, and later saves send that new token.
  accountChecked(api.nativeGet(SECRETS_API)).let { response -> csrf.value = accountString(response, "csrf_token"); secrets.value = accountObjects(response.optJSONArray("data")) }
}

/**
 * Clears both editor states in the same order as the local closeEditor.
 */
internal fun accountSecretsCloseEditor(replacement: MutableState<String>, item: MutableState<JSONObject?>) { replacement.value = ""; item.value = null }
