/*
 * Reads server JSON replies into row lists, objects, text, flags and positive ids, and throws
 * IllegalStateException when a required list or object is missing. Each extension has a top-level
 * twin taking the JSON object as its first argument. rememberMasterLoad runs a suspend read from
 * composition and returns its Loading, Ready or Failure result as state that starts over whenever
 * its keys change.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Master-data helpers: parsing JSON rows, objects, text and flags,
// plus the remembered load state used by the screens.

const val MasterImageLimit = 10 * 1024 * 1024

/**
 * Replacement is a single pass, so a double-escaped "&amp;lt;" becomes "&lt;", not "<".
 */
private val masterHtmlEntities = Regex("&(?:amp|lt|gt|quot|#039|#39|apos);")

val MasterListPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp)

private val masterImageName = Regex(
    "[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.(?:jpg|jpeg|png|gif|webp)",
    RegexOption.IGNORE_CASE
)

fun JSONObject.masterRows(key: String = "data"): List<JSONObject> {
    val array: JSONArray = optJSONArray(key) ?: throw IllegalStateException("服务器返回了无效的列表")
    // Elements that are not objects, such as nulls or numbers, are dropped rather than failing the
    // list.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

/**
 * Without the JvmName, this and the extension would both compile to masterRows(JSONObject, String)
 * and clash.
 */
@JvmName("masterRowsOf")
fun masterRows(reply: JSONObject, key: String = "data"): List<JSONObject> = reply.masterRows(key)

fun JSONObject.masterObject(key: String): JSONObject =
    optJSONObject(key) ?: throw IllegalStateException("服务器未返回所需的明细")

@JvmName("masterObjectOf")
fun masterObject(reply: JSONObject, key: String): JSONObject = reply.masterObject(key)

/**
 * A missing key and a JSON null both read as an empty string.
 */
fun JSONObject.masterText(key: String): String = if (isNull(key)) "" else optString(key)
@JvmName("masterTextOf")
fun masterText(row: JSONObject, key: String): String = row.masterText(key)

/**
 * True for true, "true", or any value optInt reads as 1, such as 1 or "1".
 */
fun JSONObject.masterFlag(key: String): Boolean = optBoolean(key) || optInt(key) == 1
@JvmName("masterFlagOf")
fun masterFlag(row: JSONObject, key: String): Boolean = row.masterFlag(key)

/**
 * Only positive whole numbers pass, normalized: "007" gives "7", while "0", "-3" or "abc" give
 * null.
 */
fun String.masterId(): String? = toLongOrNull()?.takeIf { it > 0 }?.toString()
@JvmName("masterIdOf")
fun masterId(value: String): String? = value.masterId()

// Decodes the HTML entities escaped by the server; any apostrophe form becomes "'".
fun String.masterPlain(): String = masterHtmlEntities.replace(this) { match ->
    when (match.value) {
        "&gt;" -> ">"
        "&lt;" -> "<"
        "&amp;" -> "&"
        "&quot;" -> "\""
        else -> "'"
    }
}

@Composable
fun <T> rememberMasterLoad(
    vararg keys: Any?,
    onExpired: () -> Unit,
    read: suspend () -> T
): MasterLoad<T> {
    // Always calls the latest onExpired without restarting the read.
    val sessionExpired = rememberUpdatedState(onExpired)
    // Keyed like the effect, so new keys reset the state to Loading before the new read finishes.
    val load = remember(*keys) { mutableStateOf<MasterLoad<T>>(MasterLoad.Loading) }
    LaunchedEffect(*keys) {
        load.value = try {
            MasterLoad.Ready(read())
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: SessionExpired) {
            sessionExpired.value()
            MasterLoad.Failure("登录已过期")
        } catch (cause: Exception) {
            MasterLoad.Failure(cause.message ?: "加载失败，请重试")
        }
    }
    return load.value
}
