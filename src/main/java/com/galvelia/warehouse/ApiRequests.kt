/*
 * Builds request URLs and bodies for the warehouse site and checks what comes back. Query strings
 * and form bodies share one URL encoder, and each body type writes its text as UTF-8 to the stream
 * it is given. The regex checks tell an HTML login page apart from the expected JSON. sameSite
 * limits followed addresses to HTTPS paths under the base path, and readBounded stops reading once
 * a response passes a size limit.
 */
package com.galvelia.warehouse

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

internal const val invalidResumeCode = "android_session_invalid"
internal const val resumeEndpoint = "login/android_session.php"
/**
 * Matches the raw percent escapes for slash, backslash and percent itself, in either letter case.
 */
private val unsafeEncoding = Regex("%2f|%5c|%25", RegexOption.IGNORE_CASE)

internal val loginPages = setOf("login/", "login/index.php", "login/two_factor.php")

private val htmlDocument = Regex("<(?:!doctype\\s+html|html|body|form)\\b", RegexOption.IGNORE_CASE)
/**
 * The type value may be quoted or bare, and only its leading "password" has to match.
 */
private val passwordInput = Regex("<input\\b[^>]*\\btype\\s*=\\s*[\"']?password", RegexOption.IGNORE_CASE)
private val warehouseLoginForm = Regex("authentication_login\\.php|two_factor(?:_action)?\\.php", RegexOption.IGNORE_CASE)

/** An HTML page with a password field: some login page came back where JSON was expected. */
internal fun looksLikeLoginGateway(source: String): Boolean =
    htmlDocument.containsMatchIn(source) && passwordInput.containsMatchIn(source)

/** The WMS site's own web login (its form posts to the login handlers under [loginPages]). */
internal fun looksLikeWarehouseLoginGateway(source: String): Boolean =
    looksLikeLoginGateway(source) && warehouseLoginForm.containsMatchIn(source)

/** A Vuexy login page that is not the WMS site's own, reached from a site address outside /vuexy. */
internal fun looksLikeVuexyLoginGateway(source: String): Boolean =
    looksLikeLoginGateway(source) && source.contains("vuexy", ignoreCase = true) &&
        !looksLikeWarehouseLoginGateway(source)

/**
 * Produces a JSON body with exactly three keys: action, device_id and token.
 */
internal fun sessionBody(action: String, device: String, token: String): RequestBody =
    jsonBody(JSONObject().put("action", action).put("device_id", device).put("token", token))

/**
 * Checks the decoded path for backslashes, semicolons, control characters and "." or ".."
 * segments, then checks the raw path for encoded escapes.
 */
internal fun safePath(url: URI): Boolean {
    val path = url.path ?: return false
    if (path.any { it == '\\' || it == ';' || it.isISOControl() }) return false
    if (path.split('/').any { it == "." || it == ".." }) return false
    // Reject encoded separators and double encodings rather than normalizing them.
    // 拒绝编码后的分隔符和双重编码，不进行路径规范化或放宽处理。
    return !unsafeEncoding.containsMatchIn(url.rawPath)
}

/**
 * The extension function compiles to the same static safePath(URI) signature as the top-level
 * function, so it needs its own JVM name.
 */
@JvmName("safePathOf")
internal fun URI.safePath(): Boolean = safePath(this)

/**
 * A port of -1 means the URI names no port. The path test is a plain string prefix, so a base path
 * of /wms also matches /wms2/x.
 */
fun sameSite(base: URI, url: URI): Boolean {
    // 只接受 HTTPS 且位于当前登录目录下的路径，拒绝非默认端口、嵌入账号、
    // 片段、异常转义和路径穿越。
    return url.scheme.equals("https", true) &&
        url.host.equals(base.host, true) && (url.port == -1 || url.port == 443) &&
        url.rawUserInfo == null && url.rawFragment == null && safePath(url) &&
        url.path.startsWith(base.path)
}

/**
 * Uses '&' when the path already has a query and '?' otherwise. For example, "a?x=1" with b to "c
 * d" gives "a?x=1&b=c+d".
 */
fun nativeUrl(path: String, params: Map<String, String>): String {
    if (params.isEmpty()) return path
    return "$path${if ('?' in path) '&' else '?'}${encodedForm(params)}"
}

/**
 * Keys and values are encoded separately, in the map's iteration order.
 */
private fun encodedForm(fields: Map<String, String>): String =
    fields.entries.joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }

internal fun jsonBody(payload: JSONObject) =
    RequestBody("application/json; charset=utf-8") {
        it.utf8(payload.toString())
    }

internal fun formBody(fields: Map<String, String>): RequestBody {
    return RequestBody("application/x-www-form-urlencoded; charset=utf-8") {
        it.utf8(encodedForm(fields))
    }
}

internal fun OutputStream.utf8(value: String) = write(value.toByteArray(Charsets.UTF_8))

/**
 * Replaces each quote, backslash or control character with one underscore, so the result keeps the
 * input's length.
 */
internal fun partValue(value: String): String =
    value.map { if (it == '"' || it == '\\' || it.isISOControl()) '_' else it }.joinToString("")

/**
 * This JVM name keeps the extension from clashing with partValue(String).
 */
@JvmName("partValueOf")
internal fun String.partValue(): String = partValue(this)

/**
 * Each chunk is checked before it is written. A total of exactly limit bytes is allowed, but with
 * limit 10000 a second 8192-byte read fails, because 8192 > 10000 - 8192.
 */
@Throws(IOException::class)
internal fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        if (output.size() > limit - read) {
            throw IOException("站点返回的数据过大，请缩小查询范围")
        }
        output.write(buffer, 0, read)
    }
}
