/*
 * Posts the current and new password to the change-password form, then clears the password fields
 * and sets forceSignIn.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

internal suspend fun changePasswordRequest(
    api: Api,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    changePassword: MutableState<Boolean>,
    forceSignIn: MutableState<Boolean>
) {
    accountChecked(api.nativeForm(
        "settings/user/change_password.php",
        mapOf(
            "currentPassword" to currentPassword.value,
            "newPassword" to newPassword.value
        )
    ))
    // Reached only if the request does not throw; the confirm value is cleared here but never
    // sent.
    clearPasswords(currentPassword, newPassword, confirmPassword, changePassword)
    forceSignIn.value = true
}
