/*
 * Adds newly picked images to an aftermarket form's pending list, reading each one on the IO
 * dispatcher and collecting per-image error messages. The finally block clears working and
 * workLabel on success, failure or cancellation.
 */
package com.galvelia.warehouse

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.pickImages(uris: List<Uri>, pending: MutableState<List<PendingAftermarketImage>>, context: Context, error: MutableState<String>, working: MutableState<Boolean>, workLabel: MutableState<String>) {
    try {
        // Skips repeated picks, non-content URIs and URIs already pending. For example, picks [a,
        // a, b] with b already pending leave only [a].
        val fresh = uris.distinct().filter { uri ->
            uri.scheme == ContentResolver.SCHEME_CONTENT && pending.value.none { current -> current.uri == uri }
        }
        val results = withContext(Dispatchers.IO) { fresh.map { uri -> uri to readAftermarketSelection(context, uri) } }
        // Only selections whose read produced a file are kept, each paired with its source URI.
        pending.value += results.mapNotNull { (uri, result) -> result.first?.let { file -> PendingAftermarketImage(uri, file) } }
        // An empty join sets error to "", clearing any earlier message when every read succeeded.
        error.value = results.mapNotNull { (_, result) -> result.second }.joinToString("\n")
    } catch (cause: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a read failure.
        throw cause
    } catch (cause: Exception) {
        error.value = "无法读取所选图片，请重新选择"
    } finally {
        working.value = false
        workLabel.value = ""
    }
}
