/*
 * Reloads the profile fields, then separately fetches the current user to set superAdmin.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshProfile(
    api: Api,
    profile: MutableState<JSONObject?>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    job: MutableState<String>,
    region: MutableState<String>,
    superAdmin: MutableState<Boolean>
) {
    readProfile(api, profile, name, email, phone, job, region)
    val permission = accountChecked(api.nativeGet("settings/user/get_current_user.php"))
    // optInt gives 0 for a missing or non-numeric key, so superAdmin is true only for a value of
    // 1.
    superAdmin.value = permission.optInt("is_super_admin") == 1
}
