/*
 * Signs a user in to a WMS site in up to two steps. The stateful LoginScreen keeps the typed
 * input, a CSRF token, the second-factor step, the notice, the error and a busy flag in remembered
 * state. Each frame it packs them into a LoginUiState for the stateless overload, which draws the
 * form and sends edits back through onStateChange. Confirm either submits the password through
 * submitLogin or sends the code through api.challengeAction. While an access page is chosen,
 * NativeAccess is drawn in place of the form.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField

/** What the login form shows: the typed input, the second-factor step once asked for, and the last notice or error. */
data class LoginUiState(val input: LoginInput = LoginInput(""), val verification: LoginVerification? = null, val notice: String = "", val error: String = "")

/**
 * Signs in to the typed site: password first, then the second factor when the site asks for one.
 * [onSignedIn] gets the persistence issue of the new sign-in, if any. The register, forgot and
 * reset pages open in place of the form.
 */
@Composable
fun LoginScreen(api: Api, message: String, onSignedIn: (SignInPersistenceIssue?) -> Unit) {
    val scope = rememberCoroutineScope()
    /**
     * The site field starts from api.baseUrl, so the current site address is already filled in.
     */
    val input = remember { mutableStateOf(LoginInput(api.baseUrl)) }
    /**
     * One state object holds the token and is passed to submitLogin, sendLoginCode and
     * cancelLoginChallenge, and read by verify, so every request in the flow uses the same holder.
     */
    val csrf = remember { mutableStateOf("") }
    val verification = remember { mutableStateOf<LoginVerification?>(null) }
    /**
     * Keyed on message, so a new message from the caller replaces the shown error; between such
     * changes only run and the verify reply change it.
     */
    val error = remember(message) { mutableStateOf(message) }
    val notice = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var access by remember { mutableStateOf<AccessPage?>(null) }
    /**
     * The early return means no form is composed while a page is open; the first lambda switches
     * to another page and the second closes it with null.
     */
    access?.let { page -> NativeAccess(api, input.value.site, page, { access = it }) { access = null }; return }
    // One request at a time; a failure shows its message in place of the last notice.
    fun run(task: suspend () -> Unit) {
        // A tap while a request is in flight is dropped rather than queued.
        if (busy) return
        scope.launch {
            busy = true; error.value = ""; notice.value = ""
            // Cancellation is rethrown so that leaving the screen is not shown as a login error;
            // an exception with no message falls back to "登录失败".
            try { task() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "登录失败" } finally { busy = false }
        }
    }
    val step = verification.value
    /**
     * The password only has to be non-empty, not non-blank, so "  " counts as typed; the second
     * step needs a chosen method and a non-blank code.
     */
    val ready = if (step == null) input.value.site.isNotBlank() && input.value.account.isNotBlank() && input.value.password.isNotEmpty() else step.method.isNotBlank() && step.code.isNotBlank()
    /**
     * pendingUsername is non-null only once a verification step exists, and that is what switches
     * the form to the code step.
     */
    LoginScreen(
        state = LoginUiState(input.value, step, notice.value, error.value),
        pendingUsername = input.value.account.trim().takeIf { step != null },
        onStateChange = { input.value = it.input; verification.value = it.verification },
        onConfirm = {
            if (step == null) run { submitLogin(api, onSignedIn, input, csrf, verification, error) } else run {
                val reply = api.challengeAction("verify", csrf.value, step.method, step.code.trim())
                // onSignedIn runs only when the reply's success is true; otherwise the server's
                // message or "验证失败" is shown and the step stays open.
                if (reply.data.optBoolean("success")) onSignedIn(reply.persistenceIssue) else error.value = reply.data.optString("message", "验证失败")
            }
        },
        onLogout = { run { cancelLoginChallenge(api, csrf, verification) } },
        confirmEnabled = ready && !busy,
        onSendCode = { run { sendLoginCode(api, csrf, notice) } },
        onAccess = { access = it },
    )
}

/**
 * The form itself. [onStateChange] gets every edit; [pendingUsername] switches to the second-factor
 * step, where [onLogout] cancels the half sign-in; [onConfirm] signs in or verifies.
 */
@Composable
fun LoginScreen(state: LoginUiState, onStateChange: (LoginUiState) -> Unit, onConfirm: () -> Unit, onLogout: () -> Unit, pendingUsername: String? = null, confirmEnabled: Boolean = true, onSendCode: () -> Unit = {}, onAccess: (AccessPage) -> Unit = {}) {
    // Safe-drawing and IME padding come before the scroll, so the content can still scroll above
    // the keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("仓库管理", color = ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text(if (pendingUsername == null) "登录到贵公司的 WMS 站点，如 https://localhost/vuexy/" else "$pendingUsername，请完成两步验证", color = muted, fontSize = 14.sp)
        if (state.error.isNotBlank()) Text(state.error, color = danger, fontSize = 14.sp)
        if (state.notice.isNotBlank()) Text(state.notice, color = good, fontSize = 14.sp)
        val input = state.input
        val step = state.verification
        if (pendingUsername == null) {
            WmsInput("站点地址", input.site, { onStateChange(state.copy(input = input.copy(site = it))) })
            WmsInput("账号或邮箱", input.account, { onStateChange(state.copy(input = input.copy(account = it))) })
            TextField(value = input.password, onValueChange = { onStateChange(state.copy(input = input.copy(password = it))) }, modifier = Modifier.fillMaxWidth(), label = "密码", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, visualTransformation = PasswordVisualTransformation())
            NativeAction("登录", onConfirm, enabled = confirmEnabled, primary = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { AccessPage.entries.forEach { page -> TextButton(page.title, { onAccess(page) }) } }
        } else {
            // Switching method clears the code typed so far; with only one method there is nothing
            // to switch, so no control is shown.
            if (step != null && step.methods.size > 1) WmsSegmentedControl(step.methods.map(::loginMethodLabel), step.methods.indexOf(step.method), { onStateChange(state.copy(verification = step.copy(method = step.methods[it], code = ""))) })
            if (step?.method == "email") {
                Text("验证码将发送至 ${step.email}", color = muted, fontSize = 13.sp)
                NativeAction("发送验证码", onSendCode)
            }
            // A numeric keyboard is used only when usesSixDigits is true; if step is null, edits
            // are dropped.
            WmsInput(if (step?.method == "recovery") "恢复码" else "6 位验证码", step?.code.orEmpty(), { code -> step?.let { onStateChange(state.copy(verification = it.copy(code = code))) } }, numeric = step?.usesSixDigits == true)
            NativeAction("验证", onConfirm, enabled = confirmEnabled, primary = true, modifier = Modifier.fillMaxWidth())
            TextButton("取消，使用其他账号", onLogout)
        }
    }
}

/**
 * Methods with no label here are shown under their raw name.
 */
private fun loginMethodLabel(method: String) = when (method) {
    "totp" -> "身份验证器"
    "email" -> "邮箱验证码"
    "recovery" -> "恢复码"
    else -> method
}
