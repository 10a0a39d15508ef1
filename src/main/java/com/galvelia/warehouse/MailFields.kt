/*
 * Holds one mail account's settings as an immutable value, defaulting to qq servers; withProvider
 * derives a copy for another provider.
 */
package com.galvelia.warehouse

data class MailFields(
    val address: String = "",
    val type: String = "qq",
    val uid: String = "",
    val recipient: String = "",
    val smtpServer: String = "smtp.qq.com",
    val smtpPort: String = "465",
    val imapServer: String = "imap.qq.com",
    val imapPort: String = "993",
) {
    fun withProvider(provider: String): MailFields =
        if (provider == "custom") {
            copy(type = provider)
        } else {
            copy(
                type = provider,
                smtpServer = "smtp.$provider.com",
                smtpPort = "465",
                imapServer = "imap.$provider.com",
                imapPort = "993",
            )
        }
}
