/*
 * Posts a save action with the csrf token, the secret key and the new value, then closes the
 * editor, sets the task notice and reloads the secrets.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveAccountSecret(
    api: Api,
    secret: JSONObject,
    value: String,
    task: AccountTask,
    csrf: MutableState<String>,
    replacement: MutableState<String>,
    item: MutableState<JSONObject?>,
    secrets: MutableState<List<JSONObject>?>
) {
    val payload = accountJson(
        "action" to "save",
        "csrf_token" to csrf.value,
        "secret_key" to accountString(secret, "secret_key"),
        "secret_value" to value
    )
    // Closing waits until this suspend call returns, so the editor stays open while the save is
    // posted.
    accountChecked(api.nativePost("settings/secrets/api.php", payload))
    accountSecretsCloseEditor(replacement, item)
    task.notice = "密钥已保存"
    accountSecretsReadSecrets(api, csrf, secrets)
}
