package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

// Two-step sign-in: first attempt either succeeds, requires a second factor,
// or fails. With a second factor required, the methods are captured together
// with the server's CSRF token so the screen can flip to its verification
// step; on success the persistence issue is passed on via onSuccess.
internal suspend fun submitLogin(
    api: Api,
    onSuccess: (SignInPersistenceIssue?) -> Unit,
    input: MutableState<LoginInput>,
    csrf: MutableState<String>,
    verification: MutableState<LoginVerification?>,
    error: MutableState<String>
) {
    // Points the client at the chosen site before login, so the sign-in request goes to that site.
    api.configure(input.value.site)
    val outcome = api.login(input.value.account.trim(), input.value.password)
    val body = outcome.data
    if (body.optBoolean("success")) {
        onSuccess(outcome.persistenceIssue)
        return
    }
    // Reached only when success is false; any other failure shows the server message or a default.
    if (!body.optBoolean("requires_two_factor")) {
        error.value = body.optString("message", "登录失败")
        return
    }
    val challenge = api.challenge()
    val methodsJson = challenge.optJSONArray("methods")
    // A missing methods array gives an empty list.
    val methods = (0 until (methodsJson?.length() ?: 0)).map { index -> methodsJson?.optString(index).orEmpty() }
    // getString throws if the token is absent, so the verification step is never entered.
    csrf.value = challenge.getString("csrf_token")
    input.value = input.value.copy(password = "")
    // Preselects the first method, or "" when none were offered.
    verification.value = LoginVerification(
        methods = methods,
        email = challenge.optString("email"),
        method = methods.firstOrNull().orEmpty()
    )
}
