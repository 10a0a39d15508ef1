/*
 * Sends one GET or POST to the session's site over HTTPS and follows same-site redirects by hand.
 * Session cookies are attached on each hop, and each response's headers are stored back in the
 * cookie handler. Outside login, a redirect to a login page or a 401 throws SessionExpired. A JSON
 * error body becomes an ApiFailure, while a non-JSON error body is returned with its status.
 */
package com.galvelia.warehouse

import java.io.IOException
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * With allowRedirect, a redirect comes back as an empty-bodied reply with its status. With
 * followGet false, a GET redirect throws instead of being followed.
 */
internal fun rawExchange(
    current: Api.SiteSession, path: String, body: RequestBody? = null, accept: String = "application/json", loginFlow: Boolean = false, followGet: Boolean = true, allowRedirect: Boolean = false,
): Reply {
    if (current.site.isBlank()) error("请先设置站点地址")
    val origin = URI(current.site); val cookies = current.cookies
    // The path is resolved against the site URI, so a relative path sits under the site's own
    // path.
    var target = origin.resolve(path)
    // The first request plus at most five same-site redirects
    for (hop in 0..5) {
        // Every hop, including the first, must pass sameSite against the original site.
        if (!sameSite(origin, target)) throw IOException("请求地址超出站点范围")
        val connection = target.toURL().openConnection() as HttpsURLConnection
        try {
            // Redirects are handled manually so that each hop gets the site check and the cookie
            // handling.
            connection.requestMethod = if (body == null) "GET" else "POST"; connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000; connection.readTimeout = 35_000; connection.useCaches = false
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Origin", current.site.trimEnd('/'))
            connection.setRequestProperty("Referer", current.site + "android/index.html")
            // X-Requested-With is left off only when accept is exactly the combined HTML and JSON
            // value.
            if (accept != "text/html, application/json") connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            cookies.get(target, emptyMap()).forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
            if (body != null) {
                connection.doOutput = true; connection.setRequestProperty("Content-Type", body.contentType)
                // Multipart bodies are streamed in 8 KiB chunks instead of being buffered whole
                // before sending.
                if (body.contentType.startsWith("multipart/")) connection.setChunkedStreamingMode(8 * 1024)
                connection.outputStream.use(body.write)
            }
            // Cookies are stored before the status is examined, so cookies set on redirects and
            // errors are kept.
            val status = connection.responseCode; cookies.put(target, connection.headerFields)
            if (status in setOf(301, 302, 303, 307, 308)) {
                if (allowRedirect) return Reply(target, ByteArray(0), status)
                val next = connection.getHeaderField("Location")?.let(target::resolve)
                if (next != null && sameSite(origin, next)) {
                    // A redirect to a login page means the session is gone
                    if (!loginFlow && next.path.removePrefix(origin.path) in loginPages) throw SessionExpired()
                    // Only a bodiless GET is followed. A POST redirect, followGet false, or an
                    // off-site Location falls through to the throw.
                    if (body == null && followGet) { target = next; continue }
                }
                throw IOException("站点返回重定向（HTTP $status）")
            }
            if (status == 401 && !loginFlow) throw SessionExpired()
            // Successful bodies are read through readBounded with a limit of 48 MiB.
            if (status < 400) return Reply(target, connection.inputStream.use { it.readBounded(48 * 1024 * 1024) }, status)
            // A missing error stream gives empty text, which fails the JSON parse and is returned
            // as a reply.
            val text = connection.errorStream?.use { String(it.readBounded(128 * 1024), Charsets.UTF_8) }.orEmpty()
            // A body that is not JSON goes back with its status, and decodeJsonPayload names it.
            val payload = runCatching { JSONObject(text) }.getOrNull() ?: return Reply(target, text.toByteArray(Charsets.UTF_8), status)
            val twoFactor = payload.optBoolean("requires_two_factor")
            // During login a 401 asking for the second factor is handed back as a reply
            if (loginFlow && status == 401 && twoFactor) return Reply(target, text.toByteArray(Charsets.UTF_8), status)
            // The message comes from message, msg, then error, and a literal true is ignored, as
            // in an error: true body. Otherwise a status-based default is used.
            val message = payload.let { fieldText(it, "message").ifBlank { fieldText(it, "msg").ifBlank { fieldText(it, "error") } } }.takeIf { it.isNotBlank() && it != "true" }
                ?: when (status) { 403 -> "当前账号无权操作，请检查权限"; 404 -> "站点上的功能接口不存在"; else -> "请求失败（HTTP $status）" }
            // When the payload has no code, optString gives an empty string.
            throw ApiFailure(status, message, payload.optString("code"))
        } finally { connection.disconnect() }
    }
    // This is reached when all six responses, the first plus five redirects, were followed
    // redirects.
    throw IOException("站点重定向次数过多")
}
