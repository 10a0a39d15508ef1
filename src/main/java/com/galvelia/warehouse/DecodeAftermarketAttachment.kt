/*
 * Turns attachment bytes into an AttachmentImage, either as a rendered PDF page or as a decoded
 * bitmap.
 */
package com.galvelia.warehouse

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal suspend fun decodeAftermarketAttachment(
    isPdf: Boolean,
    context: Context,
    data: ByteArray,
    page: MutableIntState,
): AttachmentImage? = if (isPdf) {
    // The page index is used only for PDFs.
    renderAftermarketPdfPage(context, data, page.intValue)
} else AttachmentImage(decodeAftermarketBitmap(data))
