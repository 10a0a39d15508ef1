/*
 * Wraps image bytes in a suspend function that ignores its scope and decodes the bytes through
 * txDecodePreview.
 */
package com.galvelia.warehouse

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class TxPreviewDecoder(
    private val content: ByteArray,
) : suspend (CoroutineScope) -> ImageBitmap {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap = txDecodePreview(content)
}
