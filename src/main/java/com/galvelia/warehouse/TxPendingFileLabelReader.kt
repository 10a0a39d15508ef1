package com.galvelia.warehouse

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope

private class TxPendingFileLabelReader(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> String {
    // Display name of the picked file, or a placeholder label when it can't be read.
    override suspend fun invoke(scope: CoroutineScope): String =
        runCatching {
            // use closes the cursor even if getString throws, and runCatching turns that throw
            // into the placeholder.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull().orEmpty().ifBlank { "待上传图片" }
}
