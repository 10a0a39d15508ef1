/*
 * Loads a bitmap from the first usable of several remote paths and shows it in a labelled card.
 * Callers run readMasterImage in a coroutine and pass its result to MasterImageCard. Decoding runs
 * on Dispatchers.Default, and the card only lays out the finished ImageBitmap.
 */
package com.galvelia.warehouse

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text

// Tries each path in turn and returns the first image that downloads and decodes;
// files over 10 MiB and failed paths are skipped, while cancellation and session expiry propagate.
internal suspend fun readMasterImage(api: Api, paths: List<String>): ImageBitmap {
    for (path in paths) {
        try {
            val bytes = api.nativeBytes(path)
            if (bytes.size > MasterImageLimit) continue
            val bitmap = withContext(Dispatchers.Default) {
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // This first pass sets inJustDecodeBounds, so it fills in only the width and
                // height and allocates no pixels; masterDownsample then uses them to pick
                // inSampleSize for the real decode.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val options = BitmapFactory.Options().apply {
                    inSampleSize = masterDownsample(bounds.outWidth, bounds.outHeight)
                }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
            // decodeByteArray returns null for bytes it cannot decode, and that case moves on to
            // the next path.
            if (bitmap != null) return bitmap.asImageBitmap()
        } catch (error: CancellationException) {
            throw error
        } catch (error: SessionExpired) {
            throw error
        } catch (_: Exception) {
        }
    }
    // Reached when paths is empty or every path failed; error throws IllegalStateException.
    error("无法加载图片")
}

@Composable
internal fun MasterImageCard(bitmap: ImageBitmap, label: String) = WmsCard {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = muted, fontSize = 13.sp)
        // heightIn caps the height at 280dp and ContentScale.Fit keeps the aspect ratio, so tall
        // images shrink rather than being cropped.
        Image(
            bitmap = bitmap,
            contentDescription = label,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
