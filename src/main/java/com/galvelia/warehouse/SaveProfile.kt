/*
 * Posts the trimmed profile fields as a form, shows the server message or a default notice, then
 * rereads the profile so the fields hold the stored values.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveProfile(
    api: Api,
    task: AccountTask,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    region: MutableState<String>,
    job: MutableState<String>,
    profile: MutableState<JSONObject?>
) {
    val response = api.nativeForm("settings/user/update_user.php", mapOf(
        "user_name" to name.value.trim(),
        "email" to email.value.trim(),
        "phone" to phone.value.trim(),
        "region" to region.value.trim(),
        "job_title" to job.value.trim()
    ))
    // A blank message falls back to the default notice.
    task.notice = accountChecked(response).accountString("message").ifBlank { "资料已保存" }
    // readProfile takes job before region, unlike this function's parameter order.
    readProfile(api, profile, name, email, phone, job, region)
}
