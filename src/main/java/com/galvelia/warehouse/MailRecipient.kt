/*
 * An address paired with a nickname, both blank by default.
 */
package com.galvelia.warehouse

data class MailRecipient(
    val address: String = "",
    val nickname: String = "",
)
