/*
 * Parses a relative route such as "exits/exits_view.php?id=12" into the kind, page and optional id
 * it names. It returns null for any route whose folder or file name it does not recognise.
 */
package com.galvelia.warehouse

import java.net.URI

data class TxDestination(
    val kind: TxKind,
    val page: TxPage,
    val id: Long?,
) {
    companion object {
        fun parse(route: String): TxDestination? {
            val uri = runCatching { URI(route) }.getOrNull() ?: return null
            // Only relative routes without a host are accepted, so full URLs are rejected.
            if (uri.isAbsolute || uri.rawAuthority != null) return null
            val path = uri.path?.removePrefix("/") ?: return null
            val kind = TxKind.entries.firstOrNull { path.startsWith("${it.folder}/") } ?: return null
            val filename = path.substringAfter('/')
            val page = when {
                filename == "index.php" -> TxPage.List
                filename == "${kind.folder}.php" -> TxPage.Register
                filename == "${kind.folder}_view.php" -> TxPage.Detail
                filename == "${kind.folder}_edit.php" -> TxPage.Edit
                // Transfers are also accepted on the exit edit page.
                filename == "exits_edit.php" && kind.isTransfer -> TxPage.Edit
                else -> return null
            }
            // Takes the first id parameter; "id=abc" or "id=0" yields a null id but still returns
            // a destination.
            val id = uri.query?.split('&')
                ?.firstOrNull { it.startsWith("id=") }
                ?.substringAfter('=')
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
            return TxDestination(kind, page, id)
        }
    }
}
