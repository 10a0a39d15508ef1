package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshAccountTheme(api: Api, state: MutableState<JSONObject>, customColor: MutableState<String>, csrf: MutableState<String>) {
    val result = accountChecked(api.nativeGet("settings/theme/api.php"))
    // A response without "preferences" still calls applyPreferences, passing an empty object.
    applyPreferences(state, customColor, result.optJSONObject("preferences") ?: JSONObject())
    csrf.value = accountString(result, "csrf_token")
}
