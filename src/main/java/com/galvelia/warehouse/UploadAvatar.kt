/*
 * Uploads the picked image as the "avatar" file with no extra form fields, then bumps
 * avatarRevision and posts a notice.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.compose.runtime.MutableIntState

internal suspend fun uploadAvatar(
    api: Api,
    uri: Uri,
    task: AccountTask,
    avatarRevision: MutableIntState
) {
    accountChecked(
        api.nativeUpload(
            "settings/user/upload_avatar.php",
            emptyMap(),
            listOf("avatar" to uri)
        )
    )
    // The URI is not kept; the revision bump is what marks the change.
    avatarRevision.intValue++
    task.notice = "头像已更新"
}
