/*
 * Confirms a pending two-factor setup with the trimmed code, then drops the setup, stores the
 * returned recovery codes and reloads the account state.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun confirmSetup(
    twoFactor: AccountTask,
    setupCode: MutableState<String>,
    api: Api,
    state: MutableState<JSONObject?>,
    setup: MutableState<FactorSetup?>,
    recoveryCodes: MutableState<List<String>>
) {
    val data = manage(api, state, "confirm", "code" to setupCode.value.trim())
    setup.value = null
    setupCode.value = ""
    // If manage throws, setup and code stay as they were.
    recoveryCodes.value = data.optJSONArray("recovery_codes").accountStrings()
    readState(api, state)
    twoFactor.notice = data.accountString("message")
}
