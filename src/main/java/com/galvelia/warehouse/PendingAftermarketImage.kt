/*
 * Pairs an image's content Uri with the label shown for it.
 */
package com.galvelia.warehouse

import android.net.Uri

internal data class PendingAftermarketImage(
    val uri: Uri,
    val label: String,
)
