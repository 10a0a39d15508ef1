/*
 * Requests a second-factor code with the current CSRF token and shows the server's message, or a
 * default, as the notice.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

internal suspend fun sendLoginCode(
    api: Api,
    csrf: MutableState<String>,
    notice: MutableState<String>
) {
    val sent = api.challengeAction("send", csrf.value)
    notice.value = sent.data.optString("message", "验证码已发送")
}
