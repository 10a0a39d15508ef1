/*
 * Sends a fixed set of site paths to native account and mail screens and provides the helpers
 * those screens share. NativeAccount normalises the route and picks a screen composable. The JSON
 * helpers turn site replies into displayable values: accountChecked turns failing replies into
 * exceptions, and the readers treat JSON null as empty. The composables give the screens a common
 * layout. AccountFeedback shows the error and notice held by the AccountTask that
 * rememberAccountTask creates.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import top.yukonga.miuix.kmp.basic.Text

/**
 * Holds the same nine paths that the when in NativeAccount matches, written without a leading
 * slash. The last path includes its fragment, so a route matches it only when the fragment is
 * present too.
 */
internal val nativeAccountRoutes = setOf(
    "settings/settings.php", "settings/theme_settings.php",
    "settings/settings-security.php", "settings/user_permissions.php",
    "settings/secrets_config.php", "email/email.php",
    "email/settings-email.php", "email/excel_analysis.html",
    "dashboards/index.php#wms-notifications",
)

@Composable
internal fun NativeAccount(
    api: Api,
    route: String,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
) {
    // trimStart removes every leading slash, so "/settings/settings.php" and
    // "settings/settings.php" open the same screen. Past that, matching is exact: a query string
    // or a trailing slash falls to the else branch, which shows NativePage with an empty body.
    when (route.trimStart('/')) {
        "settings/settings.php" -> AccountProfile(api, onBack, onOpen, onExpired)
        "settings/theme_settings.php" -> AccountWebTheme(api, onBack, onExpired)
        "settings/settings-security.php" -> AccountSecurity(api, onBack, onOpen, onExpired)
        "settings/user_permissions.php" -> AccountPermissions(api, onBack, onExpired)
        "settings/secrets_config.php" -> AccountSecrets(api, onBack, onExpired)
        "email/email.php" -> AccountInbox(api, onBack, onOpen, onExpired)
        "email/settings-email.php" -> AccountMailSettings(api, onBack, onExpired)
        "email/excel_analysis.html" -> AccountExcelAnalysis(api, onBack, onExpired)
        "dashboards/index.php#wms-notifications" -> AccountNotifications(api, onBack, onExpired)
        else -> NativePage("设置", onBack) {}
    }
}

@Composable
internal fun rememberAccountTask(): AccountTask {
    val scope = rememberCoroutineScope()
    // Keyed on the coroutine scope, so one AccountTask lasts while this composable stays in
    // composition and is rebuilt only if the scope changes.
    return remember(scope) { AccountTask(scope) }
}

// A pending two-factor check is treated like an expired session.
internal fun JSONObject.accountChecked(
    fallback: String = "操作失败，请稍后重试。",
): JSONObject {
    // This runs before the failure checks, so a reply that asks for two-factor and also reports
    // failure raises SessionExpired rather than a message.
    if (optBoolean("requires_two_factor")) throw SessionExpired()
    // A reply fails when success is the boolean false (the string "false" does not count), when
    // status is "error", or when an error key exists even with a null value. The message comes
    // from message, then error, then the trimmed fallback. For example,
    // {"success":false,"error":"bad"} throws "bad".
    if (opt("success") == false || optString("status") == "error" || has("error")) {
        throw IllegalStateException(accountString("message").ifBlank { accountString("error") }.ifBlank { fallback.trim() })
    }
    return this
}

/**
 * The extension and this plain function would compile to the same JVM signature (JSONObject,
 * String), so this one gets its own JVM name. The three wrappers below do the same.
 */
@JvmName("accountCheckedOf")
internal fun accountChecked(reply: JSONObject, fallback: String = "操作失败，请稍后重试。"): JSONObject = reply.accountChecked(fallback)

internal fun JSONObject.accountString(key: String): String {
    // isNull is true for a missing key and for JSON null, so both give "" without reaching
    // optString. Numbers come back as text, so {"id":5} gives "5".
    return if (isNull(key)) "" else optString(key)
}

@JvmName("accountStringOf")
internal fun accountString(row: JSONObject, key: String): String = row.accountString(key)

internal fun JSONArray?.accountObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Entries that are not objects come back null from optJSONObject and are dropped. So [{"a":1},
    // "x", null] gives one object, and positions are not kept.
    return (0 until length()).map { optJSONObject(it) }.filterNotNull()
}

@JvmName("accountObjectsOf")
internal fun accountObjects(array: JSONArray?): List<JSONObject> = array.accountObjects()

internal fun JSONArray?.accountStrings(): List<String> {
    if (this == null) return emptyList()
    // Null entries become "" and are removed along with blank strings, while numbers become text.
    // For example, [1, null, " "] gives ["1"].
    return (0 until length()).map { index -> if (isNull(index)) "" else optString(index) }
        .filter { it.isNotBlank() }
}

@JvmName("accountStringsOf")
internal fun accountStrings(array: JSONArray?): List<String> = array.accountStrings()

// A value the site may send as JSON text: text starting with "[" or "{" is decoded, anything else
// comes back as it is, and JSON null as null.
internal fun accountData(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    // Values that are not strings, such as numbers or already decoded objects, come back
    // unchanged.
    val text = (value as? String)?.trim() ?: return value
    if (!text.startsWith("[") && !text.startsWith("{")) return value
    // If decoding throws or yields null, the original untrimmed value is returned.
    return runCatching { JSONTokener(text).nextValue() }.getOrNull() ?: value
}

// Extracted data as label and value rows: an object gives a row per key, a list its items one
// after another, and anything else its text.
@Composable
internal fun AccountDataRows(value: Any?) {
    // Each level is passed through accountData again, so JSON text nested inside decoded JSON is
    // also decoded.
    when (val data = accountData(value)) {
        is JSONObject -> data.keys().forEach { key ->
            val item = accountData(data.opt(key))
            // Each key becomes one row. A list value is joined with "、" after blanks are dropped,
            // so {"sku":"[\"A\",\"B\"]"} gives sku = "A、B". A nested object shows as its JSON
            // text, and null shows as empty.
            WmsValue(key, if (item is JSONArray) accountStrings(item).joinToString("、") else item?.toString().orEmpty())
        }
        is JSONArray -> (0 until data.length()).forEach { index ->
            if (index > 0) WmsDivider()
            AccountDataRows(data.opt(index))
        }
        // Reached for both a Kotlin null and JSON null.
        null -> AccountHint("暂无提取数据。")
        else -> AccountHint(data.toString())
    }
}

internal fun accountJson(vararg fields: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // put with a null value would remove the key, so null is stored as JSONObject.NULL and the key
    // is still sent. If a key repeats, the later pair wins.
    fields.forEach { (key, value) -> result.put(key, value ?: JSONObject.NULL) }
    return result
}

@Composable
internal fun AccountPanel(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    WmsCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionTitle(title)
            // The subtitle line is left out when it is null or blank.
            if (!subtitle.isNullOrBlank()) AccountHint(subtitle)
            content()
        }
    }
}

@Composable
internal fun AccountHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = muted,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}

@Composable
internal fun AccountMessage(text: String, error: Boolean = false) {
    WmsCard {
        Text(
            text = text,
            color = if (error) danger else muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
internal fun AccountFeedback(task: AccountTask) {
    // The error and the notice can both appear, with the error card first.
    if (task.error.isNotBlank()) AccountMessage(task.error, error = true)
    if (task.notice.isNotBlank()) {
        WmsCard {
            Text(task.notice, color = good, fontSize = 14.sp)
        }
    }
}

@Composable
internal fun AccountField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    secret: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    placeholder: String = "",
    // The names the security and mail pages pass.
    password: Boolean = secret,
    keyboardType: KeyboardType = keyboard,
    hint: String = placeholder,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { androidx.compose.material3.Text(label) },
        placeholder = if (hint.isBlank()) null else {
            { androidx.compose.material3.Text(hint) }
        },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 4,
    )
}

@Composable
internal fun AccountChoice(
    label: String,
    value: String,
    options: Map<String, String>,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        AccountHint(label)
        Box {
            NativeAction(
                label = options[value] ?: value.ifBlank { "请选择" },
                onClick = { expanded = true },
                enabled = enabled && options.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            )
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
            ) {
                options.forEach { (key, displayValue) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (key == value) "$displayValue ✓" else displayValue,
                                color = ink,
                            )
                        },
                        onClick = {
                            expanded = false
                            if (key != value) onChange(key)
                        },
                    )
                }
            }
        }
    }
}

@Composable
internal fun AccountSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight makes the label fill the remaining width, so the switch sits at the end of
        // the row.
        Text(label, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp)
        Switch(checked = checked, enabled = enabled, onCheckedChange = onChange)
    }
}

@Composable
internal fun AccountFact(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        AccountHint(label)
        Text(
            value.ifBlank { "—" },
            color = ink,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
    }
}

@Composable
internal fun AccountPage(
    title: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    busy: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    NativePage(title, onBack, onRefresh = onRefresh, busy = busy) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
