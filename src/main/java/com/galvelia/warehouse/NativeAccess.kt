/*
 * Renders the account access forms for registering, requesting a password reset and setting a new
 * password, all driven by the page argument. Each button calls a local submit helper, which
 * reconfigures the api with the server input, posts the form and updates the shared busy, error,
 * success and done state that the list reads back. The code buttons also start a 60-second
 * cooldown that a keyed effect counts down. The reset form only enables its button once
 * currentResetToken pulls a token out of the pasted text.
 */
package com.galvelia.warehouse

import android.net.Uri
import android.os.SystemClock
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextField

/**
 * serverInput is used both to configure the api before every request and as the site that pasted
 * reset links must match; onChangePage is only called from the Forgot form.
 */
@Composable fun NativeAccess(api: Api, serverInput: String, page: AccessPage, onChangePage: (AccessPage) -> Unit, onBack: () -> Unit) {
    // Fields remembered without a key, such as email, username, code, inputToken and busy, survive
    // page switches; the page-keyed ones below reset whenever page changes.
    val scope = rememberCoroutineScope(); var email by remember { mutableStateOf("") }; var username by remember { mutableStateOf("") }; var code by remember { mutableStateOf("") }
    var password by remember(page) { mutableStateOf("") }; var confirm by remember(page) { mutableStateOf("") }; var inputToken by remember { mutableStateOf("") }
    var error by remember(page) { mutableStateOf("") }; var success by remember(page) { mutableStateOf("") }; var done by remember(page) { mutableStateOf(false) }; var busy by remember { mutableStateOf(false) }
    var codeDeadline by remember { mutableLongStateOf(0L) }; var waitSeconds by remember { mutableIntStateOf(0) }
    // Counts down the remaining seconds until another code may be requested
    LaunchedEffect(codeDeadline) {
        // The 999 rounds up, so 59,001 ms left shows 60 and 1 ms left shows 1. A deadline of 0
        // gives a negative value, which is coerced to 0 and ends the loop at once.
        while (true) { waitSeconds = ((codeDeadline - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0).toInt(); if (waitSeconds == 0) break; delay(500) }
    }
    // completePage marks a finished form, and sendCode starts the resend cooldown; both only take
    // effect after a successful request.
    fun submit(path: String, fields: Map<String, String>, completePage: Boolean, sendCode: Boolean = false) {
        if (busy) return; scope.launch {
            busy = true; error = ""; success = ""
            try {
                // Configuring right before each request makes edits to the server input apply
                // without any separate setup call.
                api.configure(serverInput); val result = api.nativeForm(path, fields)
                // A blank message leaves the success row hidden, because that row is only added
                // for non-blank text.
                success = fieldText(result, "message").ifBlank { "" }
                // Clearing the secrets and setting done swaps the whole form for the single back
                // action.
                if (completePage) { password = ""; confirm = ""; code = ""; inputToken = ""; done = true }
                // codeDeadline is not keyed to page, so one cooldown is shared by the Register and
                // Forgot send buttons.
                if (sendCode) codeDeadline = SystemClock.elapsedRealtime() + 60_000
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "" } finally { busy = false }
        }
    }
    // Both values are recomputed on every recomposition and only gate which buttons are enabled.
    val validEmail = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(); val resetToken = currentResetToken(inputToken, serverInput)
    NativePage(page.title, onBack, busy = busy) {
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (error.isNotBlank()) item { Text(error, color = danger, fontSize = 14.sp) }
            if (success.isNotBlank()) item { Text(success, color = good, fontSize = 14.sp) }
            if (done) item { NativeAction("", onBack, primary = true, modifier = Modifier.fillMaxWidth()) } else when (page) {
                AccessPage.Register -> {
                    item { WmsInput("", username) { username = it } }
                    item { AccessEmail(email) { email = it } }
                    // During the cooldown the label becomes the remaining seconds, and the button
                    // stays disabled until waitSeconds returns to 0.
                    item { NativeAction(if (waitSeconds == 0) "\u53d1\u9001\u90ae\u7bb1\u9a8c\u8bc1\u7801" else "$waitSeconds", { submit("login/send_email_code.php", mapOf("email" to email.trim()), false, true) }, enabled = !busy && validEmail && waitSeconds == 0) }
                    item { WmsInput("", code) { code = it } }
                    item { AccessPassword("", password) { password = it } }
                    // The password is sent as typed, while the other fields are trimmed.
                    item { NativeAction("", { submit("login/register_action.php", mapOf("login_name" to username.trim(), "email" to email.trim(), "code" to code.trim(), "password" to password), true) }, enabled = validEmail && username.isNotBlank() && code.isNotBlank() && password.isNotBlank() && !busy, primary = true, modifier = Modifier.fillMaxWidth()) }
                }
                AccessPage.Forgot -> {
                    item { AccessEmail(email) { email = it } }
                    item { NativeAction(if (waitSeconds == 0) "\u53d1\u9001\u91cd\u7f6e\u94fe\u63a5" else "$waitSeconds", { submit("login/forgot_password.php", mapOf("email" to email.trim()), false, true) }, enabled = validEmail && !busy && waitSeconds == 0, primary = true, modifier = Modifier.fillMaxWidth()) }
                    // Switching to Reset keeps email and inputToken, because they are not keyed to
                    // page.
                    item { NativeAction("\u5df2\u6536\u5230\u91cd\u7f6e\u94fe\u63a5", { onChangePage(AccessPage.Reset) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) }
                }
                AccessPage.Reset -> {
                    item { AccessPassword("\u7c98\u8d34\u90ae\u4ef6\u91cc\u7684\u91cd\u7f6e\u94fe\u63a5\u6216\u4ee4\u724c", inputToken) { inputToken = it } }
                    item { AccessPassword("", password) { password = it } }
                    item { AccessPassword("", confirm) { confirm = it } }
                    // The mismatch row appears only after something is typed into confirm.
                    if (confirm.isNotBlank() && confirm != password) item { Text("", color = danger, fontSize = 14.sp) }
                    item {
                        NativeAction("", {
                            // The let repeats the null check already enforced by the enabled
                            // condition, so submit always receives a non-null token.
                            resetToken?.let { submit("login/reset_password_handler.php", mapOf("token" to it, "new_password" to password, "confirm_password" to confirm), true) }
                        }, enabled = !busy && resetToken != null && password.length >= 6 && confirm == password, primary = true, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

// The access fields pass their change handler last.
@Composable private fun WmsInput(label: String, value: String, onChange: (String) -> Unit) = WmsInput(label, value, onChange, false)

@Composable private fun AccessEmail(value: String, onValueChange: (String) -> Unit) {
    TextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = "", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
}

/**
 * Masks the typed text and asks for a password keyboard.
 */
@Composable private fun AccessPassword(label: String, value: String, onValueChange: (String) -> Unit) {
    TextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = label, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, visualTransformation = PasswordVisualTransformation())
}

// Accepts either a bare token or an https reset link on the configured site and returns the token
private fun currentResetToken(input: String, configuredSite: String): String? {
    val value = input.trim(); if (value.matches(Regex(""))) return value
    // Only the host and path of the configured site are used.
    val candidate = Uri.parse(value); val base = Uri.parse(configuredSite.trim().trimEnd(*charArrayOf()))
    // The extra host null check matters because a case-insensitive equals on two null hosts
    // returns true. Port -1 means no explicit port. For a base path of /wms, the link path must be
    // exactly /wms/login/auth-reset-password-cover.php, and the token query parameter must pass
    // the same pattern check as a bare token.
    return candidate.takeIf { it.scheme.equals("https", true) && it.host.equals(base.host, true) && it.host != null && it.port in listOf(-1, 443) && it.encodedUserInfo == null && it.path == "${base.path.orEmpty().trimEnd(*charArrayOf())}/login/auth-reset-password-cover.php" }?.getQueryParameter("token")?.takeIf { it.matches(Regex("")) }
}
