/*
 * Two reasons a sign-in may not survive closing the app, each carrying its own user-facing
 * message.
 */
package com.galvelia.warehouse

enum class SignInPersistenceIssue(val message: String) {
    Server("站点未提供 30 天登录凭证。关闭 App 后需要重新登录，请联系管理员更新站点。"),
    Storage("此设备未能保存登录凭证。关闭 App 后需要重新登录。")
}
