/*
 * Immutable filter settings whose recipient list starts with one blank entry.
 */
package com.galvelia.warehouse

data class MailFilter(
    val id: String = "",
    val recipients: List<MailRecipient> = listOf(MailRecipient()),
    val headers: String = "",
    val backup: String = "",
    val keywords: String = "",
    val sheet: String = "",
    val dates: String = "",
) {
    /**
     * Swaps the entry at index in a copied list; an out-of-range index throws.
     */
    fun editRecipient(index: Int, recipient: MailRecipient): MailFilter =
        copy(recipients = recipients.toMutableList().also { it[index] = recipient })
}
