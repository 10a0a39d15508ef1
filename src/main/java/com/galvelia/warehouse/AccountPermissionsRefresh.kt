/*
 * Refreshes by delegating entirely to accountPermissionsReadUsers, passing the api and the csrf,
 * current and users states through unchanged.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshAccountPermissions(
    api: Api,
    csrf: MutableState<String>,
    current: MutableState<String>,
    users: MutableState<List<JSONObject>?>
) {
    accountPermissionsReadUsers(api, csrf, current, users)
}
