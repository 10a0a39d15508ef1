/*
 * Cancels the account with the entered password, then clears the password, ends the deleting state
 * and calls onExpired.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

internal suspend fun cancelAccount(
    api: Api,
    onExpired: () -> Unit,
    password: MutableState<String>,
    deleting: MutableState<Boolean>
) {
    accountChecked(api.nativePost("settings/user/cancel_account.php", accountJson("password" to password.value)))
    password.value = ""
    deleting.value = false
    onExpired()
}
