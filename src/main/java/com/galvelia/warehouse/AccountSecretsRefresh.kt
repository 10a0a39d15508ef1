/*
 * Delegates the whole refresh to accountSecretsReadSecrets, passing the api, csrf state and
 * secrets state straight through.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshAccountSecrets(
    api: Api,
    csrf: MutableState<String>,
    secrets: MutableState<List<JSONObject>?>
) {
    accountSecretsReadSecrets(api, csrf, secrets)
}
