/*
 * Sends the management password under the send_manage action and puts the returned message on the
 * task notice.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendManageNotice(
    twoFactor: AccountTask,
    managePassword: MutableState<String>,
    api: Api,
    state: MutableState<JSONObject?>
) {
    val data = manage(api, state, "send_manage", "password" to managePassword.value)
    twoFactor.notice = data.accountString("message")
}
