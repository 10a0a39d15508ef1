/*
 * Builds two Compose screens for account settings that talk to the site's PHP endpoints: a profile
 * screen with an avatar, basic fields and account cancelling, and a web appearance screen. Each
 * screen keeps its form values in remembered state. It loads them through a refresh lambda, which
 * runs on first composition and is also handed to the page. The suspend helpers receive the same
 * state holders and write server replies back into them. Every network action goes through
 * task.run with onExpired, and task.busy disables most controls while one runs.
 */
package com.galvelia.warehouse

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

private const val PROFILE_API = "settings/user/get_current_user.php"
private const val AVATAR_API = "settings/user/avatar.php"
private const val THEME_API = "settings/theme/api.php"

// The web site's theme settings: each key with its label and choices.
private val webThemeChoices = listOf(
    Triple("theme", "主题", linkedMapOf("light" to "浅色", "dark" to "深色", "system" to "跟随系统")),
    Triple("skin", "界面风格", linkedMapOf("default" to "默认", "bordered" to "描边")),
    Triple("layout", "菜单布局", linkedMapOf("vertical" to "纵向菜单", "horizontal" to "横向菜单")),
)

/**
 * Form fields are separate states, so edits stay local until the save action sends them; profile
 * holds the last server reply and gates the whole page body.
 */
@Composable
internal fun AccountProfile(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // One task instance serves every action on this screen, so loading, avatar changes, saving and
    // cancelling share its busy flag, error and notice.
    val task = rememberAccountTask()
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val job = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val superAdmin = remember { mutableStateOf(false) }
    val avatarRevision = remember { mutableIntStateOf(0) }
    val avatar = remember { mutableStateOf<ImageBitmap?>(null) }
    val password = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    // GetContent yields null when the user backs out of the picker, and that case starts no
    // upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) task.run(onExpired) { uploadAvatar(api, uri, task, avatarRevision) }
    }
    // Keyed on task, onExpired and api, so the lambda handed to AccountPage and to the effect
    // below is rebuilt when any of them changes instead of calling a stale one.
    val refresh = remember(task, onExpired, api) { { task.run(onExpired) { refreshProfile(api, profile, name, email, phone, job, region, superAdmin) } } }
    LaunchedEffect(api) { refresh() }
    // The revision changes after an upload or a reset, so the image the site serves is read again.
    LaunchedEffect(api, avatarRevision.intValue) {
        // Any failure while fetching or decoding leaves avatar null, which hides the image rather
        // than showing an error.
        avatar.value = try { decodeAvatarBitmap(api.nativeBytes(AVATAR_API)) } catch (_: Exception) { null }
    }
    AccountPage("个人资料", onBack, refresh, task.busy) {
        AccountFeedback(task)
        // Until the first load sets profile, only the feedback is shown, so a failed load leaves
        // the page empty apart from AccountFeedback.
        profile.value?.let { value ->
            AccountPanel("头像") {
                avatar.value?.let { Image(it, "头像", Modifier.size(96.dp).clip(CircleShape)) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NativeAction("更换头像", { picker.launch("image/*") }, !task.busy, modifier = Modifier.weight(1f))
                    NativeAction("恢复默认头像", { task.run(onExpired) { resetAvatar(api, task, avatarRevision) } }, !task.busy, modifier = Modifier.weight(1f))
                }
            }
            // The login name from the last loaded profile is passed as the panel's second text and
            // is not among the editable fields.
            AccountPanel("基本资料", accountString(value, "login_name")) {
                AccountField("姓名", name.value, { name.value = it }, !task.busy)
                AccountField("邮箱", email.value, { email.value = it }, !task.busy, keyboard = KeyboardType.Email)
                AccountField("手机", phone.value, { phone.value = it }, !task.busy, keyboard = KeyboardType.Phone)
                AccountField("地区", region.value, { region.value = it }, !task.busy)
                AccountField("岗位", job.value, { job.value = it }, !task.busy)
                NativeAction("保存资料", { task.run(onExpired) { saveProfile(api, task, name, email, phone, region, job, profile) } }, !task.busy, true, Modifier.fillMaxWidth())
                // Opens the security page through onOpen with a title and path; unlike the other
                // actions, this button is not disabled while busy.
                NativeAction("安全设置", { onOpen("安全设置", "settings/settings-security.php") }, modifier = Modifier.fillMaxWidth())
            }
            AccountPanel("注销账号", "注销后此账号无法再登录，历史业务记录会保留。") {
                // A super admin's account is not offered for cancelling.
                if (superAdmin.value) AccountHint("超级管理员账号不能注销。")
                else NativeAction("注销账号", { task.error = ""; password.value = ""; deleting.value = true }, !task.busy, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // The dialog cannot be dismissed while a request runs, and confirming needs a non-blank
    // password: an entry of "  " keeps the confirm button disabled.
    if (deleting.value) {
        AlertDialog(
            onDismissRequest = { if (!task.busy) deleting.value = false },
            confirmButton = { NativeAction("确认注销", { task.run(onExpired) { cancelAccount(api, onExpired, password, deleting) } }, !task.busy && password.value.isNotBlank(), true) },
            dismissButton = { NativeAction("取消", { deleting.value = false }, !task.busy) },
            title = { Text("注销账号", color = ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AccountField("当前密码", password.value, { password.value = it }, !task.busy, secret = true)
                    if (task.error.isNotBlank()) Text(task.error, color = danger, fontSize = 13.sp)
                }
            },
        )
    }
}

/** Reads the signed-in user's profile into the form. */
internal suspend fun readProfile(
    api: Api,
    profile: MutableState<JSONObject?>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    job: MutableState<String>,
    region: MutableState<String>,
) {
    // Server keys differ from the field names: job comes from job_title and name from user_name.
    // profile is assigned last, so the panels that wait on it appear with their fields already
    // filled; if accountChecked throws, no state changes.
    val data = accountChecked(api.nativeGet(PROFILE_API))
    name.value = accountString(data, "user_name")
    email.value = accountString(data, "email")
    phone.value = accountString(data, "phone")
    job.value = accountString(data, "job_title")
    region.value = accountString(data, "region")
    profile.value = data
}

/**
 * Choices and colour change only local state until save is pressed, and the panel stays hidden
 * until a CSRF token has been read.
 */
@Composable
internal fun AccountWebTheme(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    val task = rememberAccountTask()
    val state = remember { mutableStateOf(JSONObject()) }
    val customColor = remember { mutableStateOf("") }
    val csrf = remember { mutableStateOf("") }
    val refresh = remember(task, onExpired, api) { { task.run(onExpired) { refreshAccountTheme(api, state, customColor, csrf) } } }
    LaunchedEffect(api) { refresh() }
    // As in the app's own accent: six hex digits, with or without "#"; blank keeps the site's default.
    val colorValid = customColor.value.isBlank() || customColor.value.trim().matches(Regex("#?[0-9A-Fa-f]{6}"))
    AccountPage("站点外观", onBack, refresh, task.busy) {
        AccountFeedback(task)
        if (csrf.value.isNotBlank()) AccountPanel("网页版外观", "在浏览器中打开站点时使用。") {
            webThemeChoices.forEach { (key, label, options) ->
                AccountChoice(label, accountString(state.value, key), options, { state.value = JSONObject(state.value.toString()).put(key, it) }, !task.busy)
            }
            AccountField("主题色", customColor.value, { customColor.value = it }, !task.busy, placeholder = "#7367F0")
            if (!colorValid) AccountHint("请输入 6 位十六进制颜色，例如 #7367F0。")
            NativeAction("保存站点外观", {
                task.run(onExpired) {
                    // Copies the current choices and adds the trimmed colour, so a blank field is
                    // sent as an empty primary_color.
                    val preferences = JSONObject(state.value.toString()).put("primary_color", customColor.value.trim())
                    val response = accountChecked(api.nativePost(THEME_API, accountJson("preferences" to preferences, "csrf_token" to csrf.value)))
                    // Reloading after the save replaces the form and the token with what the
                    // server now returns, before the notice is set.
                    refreshAccountTheme(api, state, customColor, csrf)
                    task.notice = accountString(response, "message").ifBlank { "站点外观已保存" }
                }
            }, !task.busy && colorValid, true, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Replaces the whole choice object, then mirrors its primary_color into the editable colour field.
 */
internal fun applyPreferences(state: MutableState<JSONObject>, customColor: MutableState<String>, preferences: JSONObject) {
    state.value = preferences
    customColor.value = accountString(preferences, "primary_color")
}

/**
 * A reply without a preferences object is treated as empty. The token is stored after the
 * preferences, and while it stays blank the theme panel is not shown.
 */
private suspend fun refreshAccountTheme(api: Api, state: MutableState<JSONObject>, customColor: MutableState<String>, csrf: MutableState<String>) {
    val result = accountChecked(api.nativeGet(THEME_API))
    applyPreferences(state, customColor, result.optJSONObject("preferences") ?: JSONObject())
    csrf.value = accountString(result, "csrf_token")
}
