/*
 * Bundles login response JSON with an optional sign-in persistence issue, null by default.
 */
package com.galvelia.warehouse

import org.json.JSONObject

data class LoginReply(
    val data: JSONObject,
    val persistenceIssue: SignInPersistenceIssue? = null
)
