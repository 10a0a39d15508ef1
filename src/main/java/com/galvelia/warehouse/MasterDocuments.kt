/*
 * Provides shared helpers for master-data screens: a confirmation body with cancel and confirm
 * buttons, a date-picker button that stores dates as ISO text, filters for image file names and
 * product image paths, and readers for picked documents. Dates pass between the picker, the
 * callback and the parser as LocalDate strings. Image values are normalised to one of two known
 * relative folders before any path or URL is built.
 */
package com.galvelia.warehouse

import android.app.DatePickerDialog
import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import top.yukonga.miuix.kmp.basic.Text

/**
 * Allows only names with letters, digits, underscore, dot or hyphen, so a slash can never appear,
 * plus one of four image extensions in any case.
 */
private val masterImageName = Regex("""^[A-Za-z0-9_.-]{1,255}\.(gif|jpg|jpeg|png|webp)$""", RegexOption.IGNORE_CASE)

@Composable
private fun masterConfirmContent(message: String, content: @Composable ColumnScope.() -> Unit, onDismiss: () -> Unit, label: String, onConfirm: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(message, color = ink, fontSize = 14.sp)
        content()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            NativeAction("取消", onDismiss)
            NativeAction(label, onConfirm, primary = true)
        }
    }
}

@Composable
fun MasterDate(label: String, date: String, onChange: (String) -> Unit, enabled: Boolean) {
    val context = LocalContext.current
    NativeAction("$label · ${date.ifBlank { "请选择" }}", {
        // Falls back to today when the stored text is blank or unparsable.
        val current = masterDateOrNull(date) ?: LocalDate.now()
        // The platform picker counts months from zero, so one is subtracted here and added back in
        // the callback.
        DatePickerDialog(context, { _, year, month, day ->
            onChange(LocalDate.of(year, month + 1, day).toString())
        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }, enabled = enabled, modifier = Modifier.fillMaxWidth())
}

/**
 * Returns null for blank or malformed text instead of throwing.
 */
fun masterDateOrNull(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()
/**
 * A distinct JVM name keeps this extension from clashing with the top-level function of the same
 * signature.
 */
@JvmName("masterDateOrNullOf")
fun String.masterDateOrNull(): LocalDate? = masterDateOrNull(this)

val masterImageMimeTypes: Array<String>
    get() = arrayOf("image/jpeg", "image/png", "image/gif", "image/webp")

fun masterImageFileName(value: String): String? = value.takeIf(masterImageName::matches)

private fun masterProductImage(value: String): String? {
    // For example, "./uploads/a.png" becomes "uploads/a.png", yields the name "a.png" and maps to
    // "products/uploads/a.png"; any other folder gives null.
    val path = value.removePrefix("./")
    val name = masterImageFileName(path.substringAfterLast('/')) ?: return null
    return when (path) {
        "uploads/$name", "../products/uploads/$name", "products/uploads/$name" -> "products/uploads/$name"
        "../assets/img/default/$name", "assets/img/default/$name" -> "assets/img/default/$name"
        else -> null
    }
}

fun masterProductImagePaths(value: String, productId: String?): List<String> {
    val image = masterProductImage(value) ?: return emptyList()
    // Only uploaded images with a known product id get a second candidate URL; default assets get
    // just their path.
    return if (productId != null && image.startsWith("products/uploads/")) {
        listOf(image, nativeUrl("products/native_product_image.php", mapOf("id" to productId)))
    } else listOf(image)
}

/**
 * Returns null when the query yields no cursor, no row or a null value; the cursor is closed by
 * use.
 */
internal fun Context.masterDocumentColumn(uri: Uri, column: String, read: (Cursor) -> String?): String? =
    contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) read(cursor) else null
    }

@JvmName("masterDocumentColumnOf")
internal fun masterDocumentColumn(context: Context, uri: Uri, column: String, read: (Cursor) -> String?): String? =
    context.masterDocumentColumn(uri, column, read)

/**
 * Any failure or missing name falls back to the fixed label.
 */
fun masterDocumentName(context: Context, uri: Uri): String = runCatching {
    context.masterDocumentColumn(uri, android.provider.OpenableColumns.DISPLAY_NAME) { it.getString(0) }
}.getOrNull() ?: "图片"

fun masterSelectedDocument(context: Context, uri: Uri): String {
    // A failed persistable grant is ignored; the URI is still returned.
    runCatching { context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    return uri.toString()
}
