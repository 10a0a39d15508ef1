/*
 * Submits a two-factor action with its target and the entered password, method and trimmed code,
 * then clears those inputs. An action whose name starts with begin_ opens a setup step; any other
 * action stores the returned recovery codes and reloads the account state.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitFactorAction(
    action: FactorAction,
    twoFactor: AccountTask,
    managePassword: MutableState<String>,
    manageMethod: MutableState<String>,
    manageCode: MutableState<String>,
    api: Api,
    state: MutableState<JSONObject?>,
    pending: MutableState<FactorAction?>,
    setupCode: MutableState<String>,
    setup: MutableState<FactorSetup?>,
    recoveryCodes: MutableState<List<String>>
) {
    val data = manage(
        api,
        state,
        action.action,
        "target" to action.target,
        "password" to managePassword.value,
        "method" to manageMethod.value,
        "code" to manageCode.value.trim()
    )
    // Runs only after manage returns, so a request that throws keeps the entered values.
    clearAuthorization(pending, managePassword, manageCode, manageMethod)
    if (action.action.startsWith("begin_")) {
        setupCode.value = ""
        setup.value = FactorSetup(data.accountString("method"), data.accountString("uri"))
    } else {
        // Setup stays as it was on this branch.
        recoveryCodes.value = data.optJSONArray("recovery_codes").accountStrings()
        readState(api, state)
    }
    twoFactor.notice = data.accountString("message")
}
