/*
 * Holds the offered second-factor methods, the selected one, the challenge email and the typed
 * code.
 */
package com.galvelia.warehouse

// Second-factor challenge state.
data class LoginVerification(
    val methods: List<String>,
    val email: String,
    val method: String,
    val code: String = ""
) {
    /**
     * False for any other method, including an empty one.
     */
    val usesSixDigits: Boolean get() = method == "totp" || method == "email"
}
