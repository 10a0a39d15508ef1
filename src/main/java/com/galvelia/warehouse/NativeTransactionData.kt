/*
 * Reads warehouse transaction replies from JSON and builds the form fields for saving an entry.
 * JSONObject extensions read text maps, flags, lock labels and operator names through fieldText.
 * Api extensions call native endpoints for the product catalog, an entry's detail and attachment
 * upload. Attachment names read back from a stored image field or an upload reply are reduced to
 * bare file names by txSafeAttachmentName. The @JvmName wrappers expose the same logic as plain
 * functions that take the receiver as their first argument.
 */
package com.galvelia.warehouse

import android.net.Uri
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Accepts 1 to 200 letters, digits, underscores, dots or hyphens, followed by a listed extension
 * in any case, so "a.PNG" matches and "a b.png" does not.
 */
private val attachmentName = Regex("[A-Za-z0-9_.-]{1,200}\\.(?:jpe?g|png|gif|webp|pdf)", RegexOption.IGNORE_CASE)

fun JSONObject.txStringMap(key: String): Map<String, String> {
    val values = optJSONObject(key) ?: return emptyMap()
    // Maps each key of the nested object to its field text, and gives an empty map when the key is
    // missing or does not hold an object.
    return values.keys().asSequence().associateWith { values.fieldText(it) }
}

@JvmName("txStringMapOf")
fun txStringMap(reply: JSONObject, key: String): Map<String, String> = reply.txStringMap(key)

/**
 * Text "1" counts as true as well as a JSON boolean.
 */
fun JSONObject.txFlag(key: String) = optBoolean(key) || fieldText(key) == "1"

/**
 * The checks run in order, so an SRM flag wins over a VMI flag. The status is tested only when it
 * is present, so an unflagged entry with no status is not locked.
 */
fun JSONObject.txLockedLabel(): String? = when {
    txFlag("is_srm_auto_exit") -> "SRM 自动出库单只读，请核对来源数据"
    txFlag("is_vmi_stock_operation") -> "VMI 来源单只读，请核对来源流水"
    has("status") && fieldText("status") != "1" -> "这条单据已停用"
    else -> null
}

fun JSONObject.txOperator(): String = fieldText("operator_name").ifBlank {
    // When the name is blank, the id is used instead; a blank id or "0" gives an empty string.
    fieldText("operator_id").takeIf { it.isNotBlank() && it != "0" }?.let { "用户 $it" }.orEmpty()
}

@JvmName("txOperatorOf")
fun txOperator(row: JSONObject): String = row.txOperator()

suspend fun Api.txCatalog(withStock: Boolean = false) = TxCatalog.from(
    nativeGet(
        "functions/warehouse_product_feed.php",
        mapOf("with_stock" to if (withStock) "1" else "0")
    )
)

@JvmName("txCatalogOf")
suspend fun txCatalog(api: Api, withStock: Boolean = false) = api.txCatalog(withStock)

suspend fun Api.txDetail(kind: TxKind, id: Long): JSONObject {
    val result = nativeGet(kind.apiPath("get"), mapOf("id" to id.toString()))
    // getJSONObject throws when "entry" is missing or is not an object.
    return result.getJSONObject("entry")
}

fun JSONObject.txRequireSuccess(fallback: String): JSONObject {
    if (optBoolean("success")) return this
    // The message is preferred, then the error, then the caller's fallback.
    throw IllegalStateException(fieldText("message").ifBlank { fieldText("error").ifBlank { fallback } })
}

fun txRegisterFields(
    kind: TxKind,
    source: String,
    target: String,
    date: LocalDate,
    lines: List<TxLineDraft>,
    images: List<String>
): Map<String, String> = buildMap {
    put(kind.sourceKey, source)
    // The target warehouse is sent only for transfers.
    if (kind.isTransfer) put("target_warehouse_id", target)
    put("date", date.toString())
    put("uploaded_images", txImagePayload(images))
    lines.forEachIndexed { index, line ->
        val prefix = "group-a[$index]"
        put("$prefix[product_id]", line.product)
        put("$prefix[quantity]", line.quantity.trim())
        put("$prefix[delivery_type]", line.type)
        put("$prefix[note]", line.note.trim())
    }
}

fun txImagePayload(names: List<String>): String = JSONArray().apply {
    names.forEach { put(JSONObject().put("name", it)) }
}.toString()

// Keeps only the bare file name and accepts it only if it is a plain image/pdf name.
fun txSafeAttachmentName(raw: String): String? {
    // Backslashes are normalised first, so "C:\x\a.png" also reduces to "a.png".
    val value = raw.trim().replace('\\', '/').substringAfterLast('/')
    // A leading dot is rejected even though the pattern would allow ".x.png".
    return value.takeIf { attachmentName.matches(it) && !it.startsWith('.') }
}

private fun txAttachmentValueName(value: Any?): String? = when (value) {
    is JSONObject -> sequenceOf("name", "path", "filename")
        .firstNotNullOfOrNull { key -> txSafeAttachmentName(value.fieldText(key)) }
    is String -> txSafeAttachmentName(value)
    else -> null
}

// The image field may be a JSON array, a JSON object, a JSON string or a plain comma-separated list.
fun txAttachments(image: String): List<String> {
    // Input that fails to parse gives null and falls through to the comma split.
    val parsed = runCatching { JSONTokener(image).nextValue() }.getOrNull()
    val names = when (parsed) {
        is JSONArray -> (0 until parsed.length()).mapNotNull { txAttachmentValueName(parsed.opt(it)) }
        is JSONObject -> listOfNotNull(txAttachmentValueName(parsed))
        is String -> if (image.trimStart().startsWith('"')) listOfNotNull(txAttachmentValueName(parsed))
        else image.split(',').mapNotNull(::txAttachmentValueName)
        else -> image.split(',').mapNotNull(::txAttachmentValueName)
    }
    // Duplicates are removed, keeping the order of first occurrence.
    return names.distinct()
}

/**
 * A failed reply, or a filename that fails the name check, ends in an IllegalStateException.
 */
suspend fun Api.txUpload(kind: TxKind, uri: Uri): String =
    nativeUpload(kind.folder + "/uploads_image.php", emptyMap(), listOf("file" to uri))
        .txRequireSuccess("附件上传失败")
        .fieldText("filename")
        .let(::txSafeAttachmentName)
        ?: throw IllegalStateException("上传结果缺少有效的文件名")

@JvmName("txUploadOf")
suspend fun txUpload(api: Api, kind: TxKind, uri: Uri): String = api.txUpload(kind, uri)
