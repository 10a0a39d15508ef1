/*
 * Names three account-access pages, each carrying a display title.
 */
package com.galvelia.warehouse

enum class AccessPage(val title: String) {
    Register("创建账户"),
    Forgot("忘记密码"),
    Reset("重置密码")
}
