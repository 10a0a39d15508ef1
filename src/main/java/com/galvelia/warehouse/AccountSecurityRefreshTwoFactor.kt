/*
 * Refreshes the nullable JSON state by passing the API and state straight to
 * accountSecurityReadState.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun accountSecurityRefreshTwoFactor(api: Api, state: MutableState<JSONObject?>) {
    accountSecurityReadState(api, state)
}
