/*
 * Replaces the observed device rows with the list read from the "data" array of the settings
 * device endpoint's reply.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun accountSecurityRefreshDevices(api: Api, deviceRows: MutableState<List<JSONObject>>) {
    deviceRows.value = accountObjects(accountChecked(api.nativeGet("settings/device.php")).optJSONArray("data"))
}
