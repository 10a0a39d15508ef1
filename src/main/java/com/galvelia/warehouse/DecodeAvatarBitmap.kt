/*
 * Decodes avatar image bytes into an ImageBitmap in two passes: a bounds-only read, then a
 * subsampled full decode.
 */
package com.galvelia.warehouse

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodeAvatarBitmap(bytes: ByteArray): ImageBitmap? {
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val sourceSize = maxOf(bounds.outWidth, bounds.outHeight)
    // Unreadable bytes leave both bounds non-positive, so null is returned before the full decode.
    if (sourceSize <= 0) return null
    // Downsample by a power of two so the longer edge lands near 256 px.
    val options = android.graphics.BitmapFactory.Options().apply {
        // For a 3000 px edge, 3000/256 is 11 and its highest one bit is 8, giving about 375 px;
        // edges under 512 px use 1.
        inSampleSize = Integer.highestOneBit(maxOf(1, sourceSize / 256))
    }
    return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
}
