/*
 * Checks and loads images for display: a picked image is checked for size and format, and picked
 * or remote images are shown through a shared loader. Header-only decodes give the dimensions, and
 * masterDownsample turns them into a power-of-two sample size so the decoded bitmap's long edge
 * stays at or under MasterImageMaxEdge. Each composable hands a remembered suspend reader to
 * rememberMasterLoad, and MasterLoadContent renders the result with MasterImageCard.
 */
package com.galvelia.warehouse

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MasterImageMaxBytes = 10 * 1024 * 1024
private const val MasterImageMaxEdge = 1_600

suspend fun masterCheckImage(context: Context, uri: Uri) = withContext(Dispatchers.IO) {
    // 只有能读到 SIZE 时才校验大小
    val name = masterDocumentName(context, uri)
    val reportedSize = masterDocumentColumn(context, uri, OpenableColumns.SIZE) { it.getLong(0).toString() }?.toLongOrNull()
    if (reportedSize != null) {
        require(reportedSize in 1..MasterImageMaxBytes.toLong()) { "$name 大小必须在 10 MB 以内" }
    }
    // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating pixels; an
    // unreadable stream leaves the width non-positive, so the require below rejects it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val stream = context.contentResolver.openInputStream(uri) ?: error("无法读取所选图片")
    stream.use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType in masterImageMimeTypes) {
        "$name 格式无效，请选择 JPG、PNG、GIF 或 WebP 图片"
    }
}

// 取 2 的幂作为缩放倍数，使长边不超过 MasterImageMaxEdge
internal fun masterDownsample(width: Int, height: Int): Int {
    var factor = 1
    // Integer division, e.g. a 5000x3000 image: 5000, then 2500, then 1250 ≤ 1600, giving 4; a
    // 3200 edge stops at 2 because 1600 is not above the limit.
    while (maxOf(width, height) / factor > MasterImageMaxEdge) factor *= 2
    return factor
}

@Composable
fun MasterSelectedImage(uri: Uri, label: String) {
    val context = LocalContext.current
    val read = remember(context, uri) {
        suspend {
            withContext(Dispatchers.IO) {
                val resolver = context.contentResolver
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                val options = BitmapFactory.Options().apply {
                    inSampleSize = masterDownsample(bounds.outWidth, bounds.outHeight)
                }
                // The stream is opened again because the bounds pass already consumed the first
                // one.
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }?.asImageBitmap()
                    ?: error("无法读取所选图片")
            }
        }
    }
    // A local image gets no retry action.
    MasterLoadContent(rememberMasterLoad(uri, onExpired = {}, read = read), null) { MasterImageCard(it, label) }
}

@Composable
fun MasterRemoteImage(api: Api, paths: List<String>, label: String, onExpired: () -> Unit) {
    var retry by remember { mutableIntStateOf(0) }
    val read = remember(api, paths) { suspend { readMasterImage(api, paths) } }
    // retry is one of the load keys, so incrementing it restarts the read.
    MasterLoadContent(rememberMasterLoad(api, paths, retry, onExpired = onExpired, read = read), { retry++ }) {
        MasterImageCard(it, label)
    }
}
