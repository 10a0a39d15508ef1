/*
 * Asks the server to reset the avatar, then bumps avatarRevision and posts a notice.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableIntState

internal suspend fun resetAvatar(
    api: Api,
    task: AccountTask,
    avatarRevision: MutableIntState
) {
    accountChecked(api.nativePost("settings/user/reset_avatar.php"))
    avatarRevision.intValue++
    task.notice = "头像已重置"
}
