/*
 * Sends the send_setup action with no extra fields and shows the returned message.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendSetupNotice(twoFactor: AccountTask, api: Api, state: MutableState<JSONObject?>) {
    val data = manage(api, state, "send_setup")
    twoFactor.notice = data.accountString("message")
}
