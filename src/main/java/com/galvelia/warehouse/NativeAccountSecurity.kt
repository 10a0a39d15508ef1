/*
 * Builds the account security screen, which has password change, two-factor authentication
 * management, a recovery-code display and a list of recent sign-in devices. All two-factor calls
 * go through manage, which posts an action name and the csrf_token from the last loaded state to
 * one settings endpoint. Each group of network work runs through its own AccountTask (twoFactor,
 * devices, passwordTask), and any one of them being busy dims the page. Dialogs are driven by
 * nullable or boolean state. A pendingAction first asks for authorization. A begin_ action then
 * opens the setup dialog, and any returned recovery codes open a dialog that can only be
 * closed by its button.
 */
package com.galvelia.warehouse

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

private const val TF_SETTINGS_API = "settings/two_factor/api.php"

/**
 * linkedMapOf keeps insertion order, so the method choice is always listed as authenticator, email
 * and then recovery code, whatever order the server's methods array uses.
 */
private val verificationMethods = linkedMapOf(
    "totp" to "验证器",
    "email" to "邮箱验证码",
    "recovery" to "恢复码",
)

@Composable
fun AccountSecurity(
    api: Api,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
) {
    val context = LocalContext.current
    // Three separate tasks give each area its own busy flag and its own error and notice, so a
    // failed device load does not show up in the two-factor dialogs.
    val twoFactor = rememberAccountTask()
    val devices = rememberAccountTask()
    val passwordTask = rememberAccountTask()
    // The two-factor pieces are held as states too, for the helpers that finish each step.
    val stateHolder = remember { mutableStateOf<JSONObject?>(null) }
    var state by stateHolder
    var deviceRows by remember { mutableStateOf<List<JSONObject>?>(null) }
    var changePassword by remember { mutableStateOf(false) }
    var forceSignIn by remember { mutableStateOf(false) }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    val pendingHolder = remember { mutableStateOf<FactorAction?>(null) }
    var pendingAction by pendingHolder
    val setupHolder = remember { mutableStateOf<FactorSetup?>(null) }
    var setup by setupHolder
    val passwordHolder = remember { mutableStateOf("") }
    var manageCurrentPassword by passwordHolder
    val methodHolder = remember { mutableStateOf("") }
    var manageMethod by methodHolder
    val codeHolder = remember { mutableStateOf("") }
    var manageCode by codeHolder
    val setupCodeHolder = remember { mutableStateOf("") }
    var setupCode by setupCodeHolder
    val recoveryHolder = remember { mutableStateOf<List<String>>(emptyList()) }
    var recoveryCodes by recoveryHolder

    // The trailing Unit fixes the lambda's type to () -> Unit whatever run returns, so loadState
    // and loadDevices can be chained in refresh.
    val loadState = {
        twoFactor.run(onExpired) { readState(api) { state = it } }
        Unit
    }
    val loadDevices = {
        devices.run(onExpired) { readDevices(api) { deviceRows = it } }
        Unit
    }
    val refresh = { loadState(); loadDevices() }
    // Keyed on api, so both loads run on first composition and again whenever a different Api
    // instance is passed in.
    LaunchedEffect(api) { refresh() }

    // Resets the authorization inputs and preselects the first available verification method.
    fun startAuthorization(action: FactorAction) {
        manageCurrentPassword = ""
        manageCode = ""
        // Preselects the first server-listed method, or an empty string when state is null or has
        // no methods; for methods ["email","recovery"] this picks "email".
        manageMethod = state?.optJSONArray("methods").accountStrings().firstOrNull().orEmpty()
        // Clears the shared twoFactor messages so that text from an earlier action does not appear
        // in the new dialog.
        twoFactor.error = ""
        twoFactor.notice = ""
        pendingAction = action
    }
    fun clearAuthorization() {
        pendingAction = null
        manageCurrentPassword = ""
        manageCode = ""
        manageMethod = ""
    }
    fun clearPasswords() {
        oldPassword = ""
        newPassword = ""
        confirmPassword = ""
        changePassword = false
    }
    // Does nothing while a request is in flight. Otherwise it asks the server to cancel the
    // pending setup, and the dialog is cleared only after manage returns.
    fun closeSetup() {
        if (twoFactor.busy) return
        twoFactor.run(onExpired) {
            manage(api, state, "cancel_setup")
            setupCode = ""
            setup = null
        }
    }

    // Any of the three tasks being busy is passed to AccountPage as a single flag.
    val busy = twoFactor.busy || devices.busy || passwordTask.busy
    AccountPage("安全设置", onBack, refresh, busy) {
        AccountPanel("账号密码") {
            NativeAction("修改密码", {
                passwordTask.error = ""
                changePassword = true
            }, !passwordTask.busy, modifier = Modifier.fillMaxWidth())
        }
        AccountFeedback(twoFactor)
        state?.let { value ->
            AccountPanel("两步验证", if (value.optBoolean("enabled")) "已启用" else "尚未启用") {
                val emailEnabled = value.optBoolean("email_enabled")
                val appEnabled = value.optBoolean("totp_enabled")
                // Every two-factor action needs a non-blank csrf_token because manage sends it
                // with each post, so the buttons stay disabled until a state carrying one is
                // loaded.
                val actionsEnabled = !twoFactor.busy && value.accountString("csrf_token").isNotBlank()
                AccountFact("账号邮箱", value.accountString("account_email"))
                if (value.optBoolean("email_changed")) {
                    AccountHint("验证邮箱与现在的账号邮箱不同。可重新绑定验证邮箱。")
                }
                if (emailEnabled) AccountFact("验证邮箱", value.accountString("email"))
                // The enable or rebind email button appears when email verification is off, or
                // when it is on but the verification email no longer matches the account email.
                if (!emailEnabled || value.optBoolean("email_changed")) {
                    NativeAction(
                        if (emailEnabled) "重新绑定邮箱" else "启用邮箱验证",
                        {
                            startAuthorization(FactorAction("设置邮箱验证", "begin_email"))
                        },
                        actionsEnabled,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (emailEnabled) {
                    NativeAction("关闭邮箱验证", {
                        startAuthorization(
                            FactorAction("关闭邮箱验证", "disable", "email", "关闭后将无法用此邮箱进行两步验证。"),
                        )
                    }, actionsEnabled, modifier = Modifier.fillMaxWidth())
                }
                AccountFact("验证器", if (appEnabled) "已绑定" else "未绑定")
                NativeAction(
                    if (appEnabled) "重新绑定验证器" else "绑定验证器",
                    {
                        startAuthorization(
                            FactorAction("设置动态验证码", "begin_totp"),
                        )
                    },
                    actionsEnabled,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (appEnabled) {
                    NativeAction("关闭验证器", {
                        startAuthorization(FactorAction("关闭验证器", "disable", "totp", "关闭后此验证器的动态验证码将失效。"))
                    }, actionsEnabled, modifier = Modifier.fillMaxWidth())
                }
                // Recovery codes exist only once two-factor is enabled, so the remaining count and
                // the regenerate action are hidden otherwise.
                if (value.optBoolean("enabled")) {
                    WmsDivider()
                    AccountFact("剩余恢复码", value.optInt("recovery_remaining").toString())
                    NativeAction("生成新的恢复码", {
                        startAuthorization(FactorAction("重新生成恢复码", "recovery", description = "生成后以前的恢复码会失效。"))
                    }, actionsEnabled, modifier = Modifier.fillMaxWidth())
                }
                // Without an account email there is nothing to verify by email, so this links to
                // the profile page through onOpen with a title and a path.
                if (value.accountString("account_email").isBlank()) {
                    NativeAction("前往个人资料设置邮箱", { onOpen("个人资料", "settings/settings.php") }, !twoFactor.busy)
                }
            }
        }
        AccountFeedback(devices)
        AccountPanel("最近登录设备") {
            val rows = deviceRows
            // A null list means nothing has loaded yet; the loading hint shows only while the load
            // is running, so a failed first load leaves the panel empty apart from the task's
            // feedback.
            if (rows == null) {
                if (devices.busy) AccountHint("正在加载登录记录…")
            } else if (rows.isEmpty()) {
                AccountHint("暂无登录设备记录。")
            } else {
                rows.forEachIndexed { index, row ->
                    if (index != 0) WmsDivider()
                    // The name falls back from device_name to device and then to a fixed label.
                    val name = row.accountString("device_name").ifBlank {
                        row.accountString("device").ifBlank { "设备" }
                    }
                    Text(name, color = ink, fontSize = 15.sp)
                    // Blank parts are dropped both inside the browser pair and in the outer list;
                    // os "Windows", browser "Firefox" with a blank version and a blank device_type
                    // give "Windows · Firefox".
                    val detail = listOf(
                        row.accountString("os"),
                        listOf(row.accountString("browser"), row.accountString("browser_version"))
                            .filter(String::isNotBlank).joinToString(" "),
                        row.accountString("device_type"),
                    ).filter(String::isNotBlank)
                    if (detail.isNotEmpty()) AccountHint(detail.joinToString(" · "))
                    WmsValue("登录时间", row.accountString("last_login"))
                    WmsValue("位置", row.accountString("location"))
                    WmsValue("IP 地址", row.accountString("ip_address"))
                }
            }
        }
    }

    if (changePassword) {
        // Submitting needs a current password, a new password of at least 6 characters and a
        // matching confirmation; "abc12" fails the length check, while "abc123" typed twice
        // passes.
        val canSubmit = oldPassword.isNotBlank() && newPassword.length >= 6 && newPassword == confirmPassword
        FactorDialog("修改密码", passwordTask, { clearPasswords() }, "保存新密码", canSubmit, {
            passwordTask.run(onExpired) {
                val body = JSONObject().apply {
                    put("action", "change_password")
                    put("old_password", oldPassword)
                    put("new_password", newPassword)
                    put("new_password2", confirmPassword)
                }
                // The lines after this run only if accountChecked returns normally, so the form is
                // cleared and forced sign-in begins only after an accepted change.
                accountChecked(api.nativePost("settings/password.php", body))
                clearPasswords()
                forceSignIn = true
            }
        }) {
            AccountField("当前密码", oldPassword, { oldPassword = it }, !passwordTask.busy, password = true)
            AccountField("新密码（至少 6 位）", newPassword, { newPassword = it }, !passwordTask.busy, password = true)
            AccountField("确认新密码", confirmPassword, { confirmPassword = it }, !passwordTask.busy, password = true)
            if (confirmPassword.isNotEmpty() && newPassword != confirmPassword) AccountHint("两次输入的新密码不一致。")
        }
    }
    // The dialog cannot be dismissed by back press or an outside tap; its only exit logs out and
    // then calls onExpired.
    if (forceSignIn) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                NativeAction("重新登录", {
                    passwordTask.run(onExpired) {
                        api.nativeLogout()
                        forceSignIn = false
                        onExpired()
                    }
                }, !passwordTask.busy, primary = true)
            },
            title = { Text("密码已修改", color = ink) },
            text = { Text("请使用新密码重新登录。", color = ink) },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        )
    }
    pendingAction?.let { action ->
        val methods = state?.optJSONArray("methods").accountStrings()
        val enabled = state?.optBoolean("enabled") == true
        // With two-factor off, the password alone is enough. With it on, the chosen method must be
        // one the server lists and a code must be entered (in binds tighter than &&).
        val canSubmit = manageCurrentPassword.isNotBlank() &&
            (!enabled || manageMethod in methods && manageCode.isNotBlank())
        FactorDialog(action.title, twoFactor, { clearAuthorization() }, "继续", canSubmit, {
            // The helper sends the factor a disable turns off, and shows the reply's message.
            twoFactor.run(onExpired) {
                submitFactorAction(action, twoFactor, passwordHolder, methodHolder, codeHolder, api, stateHolder, pendingHolder, setupCodeHolder, setupHolder, recoveryHolder)
            }
        }) {
            if (action.description.isNotBlank()) AccountHint(action.description)
            AccountField(
                "当前密码",
                manageCurrentPassword,
                { manageCurrentPassword = it },
                !twoFactor.busy,
                password = true,
            )
            if (enabled) {
                // filterKeys keeps the fixed display order while limiting the choices to methods
                // the server reports.
                val availableMethods = verificationMethods.filterKeys { it in methods }
                AccountChoice(
                    "验证方式",
                    manageMethod,
                    availableMethods,
                    {
                        manageMethod = it
                        // The code is cleared on every switch because a code typed for one method
                        // is meaningless for another.
                        manageCode = ""
                    },
                    !twoFactor.busy,
                )
                // Email codes must be requested first, and the request carries the current
                // password, so the button stays disabled until a password is typed.
                if (manageMethod == "email") {
                    NativeAction("发送验证码", {
                        twoFactor.run(onExpired) { sendManageNotice(twoFactor, passwordHolder, api, stateHolder) }
                    }, !twoFactor.busy && manageCurrentPassword.isNotBlank())
                }
                // Recovery codes get a text keyboard, and authenticator and email codes get a
                // numeric one.
                AccountField(
                    if (manageMethod == "recovery") "恢复码" else "验证码",
                    manageCode,
                    { manageCode = it },
                    !twoFactor.busy,
                    keyboard = if (manageMethod == "recovery") KeyboardType.Text else KeyboardType.Number,
                )
            }
        }
    }
    setup?.let { value ->
        val canSubmit = setupCode.trim().matches(Regex("[0-9]{6}"))
        FactorDialog(
            if (value.method == "email") "验证账号邮箱" else "绑定验证器",
            twoFactor,
            { closeSetup() },
            "完成绑定",
            canSubmit,
            {
                // The trimmed code is sent and then the dialog state is cleared. Any recovery codes
                // issued on finishing are shown, and the state is reloaded.
                twoFactor.run(onExpired) { confirmSetup(twoFactor, setupCodeHolder, api, stateHolder, setupHolder, recoveryHolder) }
            },
        ) {
            if (value.method == "email") {
                AccountHint("输入发至账号邮箱的 6 位验证码。")
                // Asks the server to send the setup code to the email again, with no other fields.
                NativeAction("重新发送", { twoFactor.run(onExpired) { sendSetupNotice(twoFactor, api, stateHolder) } }, !twoFactor.busy)
            } else {
                AccountHint("用验证器扫描二维码或在此设备上打开验证器。")
                AccountSetupQr(value.qrUri)
                NativeAction("在验证器中打开", {
                    try {
                        // The system lets the user pick among installed apps that handle the URI.
                        // If none can, the exception is caught and reported through the task's
                        // error line.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value.qrUri))
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        twoFactor.error = "无法打开验证器，请在其他设备扫描二维码。"
                    }
                }, !twoFactor.busy && value.qrUri.startsWith("otpauth://totp/"))
            }
            // take(6) caps the input at six characters, and the regex check above still rejects
            // non-digits.
            AccountField(
                "6 位验证码",
                setupCode,
                { setupCode = it.take(6) },
                !twoFactor.busy,
                keyboard = KeyboardType.Number,
            )
        }
    }
    // The dialog stays up as long as the list is non-empty, and only the confirm button empties
    // it. SecureOn blocks screenshots and screen recording of the codes.
    if (recoveryCodes.isNotEmpty()) {
        val codes = recoveryCodes
        AlertDialog(
            onDismissRequest = {},
            title = { Text("保存恢复码", color = ink) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AccountHint("恢复码仅在这里显示一次。请妥善记录，每条只能使用一次。")
                    codes.forEach { Text(it, color = ink, fontSize = 15.sp, fontFamily = FontFamily.Monospace) }
                }
            },
            confirmButton = { NativeAction("我已记录", { recoveryCodes = emptyList() }, primary = true) },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                securePolicy = SecureFlagPolicy.SecureOn,
            ),
        )
    }
}

@Composable
private fun FactorDialog(
    title: String,
    task: AccountTask,
    close: () -> Unit,
    confirmLabel: String,
    ready: Boolean,
    confirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismissing is ignored while the task is busy, so an in-flight request cannot lose its
    // dialog. The confirm button needs both ready and an idle task.
    AlertDialog(
        onDismissRequest = { if (!task.busy) close() },
        confirmButton = { NativeAction(confirmLabel, confirm, ready && !task.busy, primary = true) },
        dismissButton = { NativeAction("取消", close, !task.busy) },
        title = { Text(title, color = ink) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                content()
                // The task's notice and error are drawn inside the dialog, below the caller's
                // content.
                if (task.notice.isNotBlank()) Text(task.notice, color = good, fontSize = 13.sp)
                if (task.error.isNotBlank()) Text(task.error, color = danger, fontSize = 13.sp)
            }
        },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}

/**
 * The loaded object, as returned by accountChecked, is handed to the callback, and callers use it
 * to replace state.
 */
internal suspend fun readState(api: Api, onLoaded: (JSONObject?) -> Unit) =
    onLoaded(accountChecked(api.nativeGet(TF_SETTINGS_API)))

/**
 * Reads the same endpoint as readState, but passes the reply through accountList to get the device
 * rows.
 */
private suspend fun readDevices(api: Api, onLoaded: (List<JSONObject>) -> Unit) =
    onLoaded(accountList(api.nativeGet(TF_SETTINGS_API)))

internal suspend fun manage(
    api: Api,
    state: JSONObject?,
    action: String,
    fields: Array<Pair<String, String>> = emptyArray(),
): JSONObject = accountChecked(
    api.nativePost(
        TF_SETTINGS_API,
        accountJson("action" to action, "csrf_token" to state?.accountString("csrf_token")).apply {
            // Fields are put after action and csrf_token, so a field with the same key would
            // overwrite either of them.
            for ((key, value) in fields) put(key, value)
        },
    ),
)

/** The state-holding form the helper files call; the reply replaces the state. */
internal suspend fun readState(api: Api, state: MutableState<JSONObject?>): Unit = accountSecurityReadState(api, state)

internal suspend fun accountSecurityReadState(api: Api, state: MutableState<JSONObject?>): Unit = readState(api) { state.value = it }

internal suspend fun manage(api: Api, state: MutableState<JSONObject?>, action: String, vararg fields: Pair<String, String>): JSONObject =
    manage(api, state.value, action, arrayOf(*fields))

/** The rows under "data" of a checked reply. */
internal fun accountList(reply: JSONObject): List<JSONObject> = accountObjects(accountChecked(reply).optJSONArray("data"))

/** The logout that exists: it revokes the saved sign-in. */
internal suspend fun Api.nativeLogout() = logout()

internal fun clearAuthorization(pending: MutableState<FactorAction?>, password: MutableState<String>, code: MutableState<String>, method: MutableState<String>) {
    pending.value = null
    password.value = ""
    code.value = ""
    method.value = ""
}

internal fun clearPasswords(current: MutableState<String>, new: MutableState<String>, confirm: MutableState<String>, open: MutableState<Boolean>) {
    current.value = ""
    new.value = ""
    confirm.value = ""
    open.value = false
}
