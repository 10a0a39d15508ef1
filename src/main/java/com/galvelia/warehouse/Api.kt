/*
 * Holds one site session, a base URL with its own cookie jar, and sends every request through the
 * top-level rawExchange on the IO dispatcher. Configure, login, challengeAction, logout and
 * restore all change the session under one Mutex and replace the whole SiteSession rather than
 * editing it. Requests go from a helper that builds a RequestBody, through exchange with the
 * current session, to decodeJson. When a request outside the login flow throws SessionExpired,
 * exchange restores the session once from the token saved for this site and device id, and retries
 * it only if it had no body.
 */
package com.galvelia.warehouse

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class Api(private val context: Context) {
    private val prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    private val savedSignIn = SavedSignIn(context)
    private val sessionMutex = Mutex()
    /**
     * Read without the lock by baseUrl and exchange, so it is volatile and only ever swapped
     * whole. With no saved base_url the site is blank, and restore then returns null.
     */
    @Volatile private var session = SiteSession(prefs.getString("base_url", "").orEmpty())

    val baseUrl: String get() = session.site

    /**
     * signIn marks one sign-in. A fresh session gets a new Any(), while restoreLocked copies it,
     * so exchange can tell a restore apart from a clear or a new login. Each session accepts
     * cookies only from the server that set them.
     */
    internal class SiteSession(val site: String, val signIn: Any = Any()) {
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    suspend fun configure(input: String) {
        val parsed = runCatching { URI(input.trim().trimEnd('/') + "/") }.getOrNull()
        // Besides https and a host, an explicit port, user info, query or fragment is rejected.
        // Any failure throws IllegalArgumentException with this message.
        require(
            parsed != null &&
                parsed.scheme.equals("https", true) &&
                !parsed.host.isNullOrBlank() &&
                parsed.rawUserInfo == null &&
                parsed.rawQuery == null &&
                parsed.rawFragment == null &&
                parsed.port == -1 &&
                parsed.safePath()
        ) { "请输入有效的 HTTPS 站点地址（含 /vuexy）" }
        val site = parsed.toString()

        // Nothing changes when the site is the same. Otherwise commit() must succeed before the
        // saved sign-in and the cookies are dropped, so a failed save leaves the old state whole.
        sessionMutex.withLock {
            if (site != baseUrl) withContext(Dispatchers.IO) {
                check(prefs.edit().putString("base_url", site).commit()) { "无法保存站点地址" }
                savedSignIn.clear()
                session = SiteSession(site)
            }
        }
    }

    internal suspend fun clearSession() = sessionMutex.withLock { clearSessionLocked() }

    /**
     * The caller must hold sessionMutex. NonCancellable lets a cancelled caller still clear both
     * the stored sign-in and the in-memory session.
     */
    private suspend fun clearSessionLocked() = withContext(NonCancellable + Dispatchers.IO) {
        savedSignIn.clear()
        session = SiteSession(baseUrl)
    }

    suspend fun logout(): Unit = sessionMutex.withLock {
        // Captured before clearing, so the revoke or logout below still carries the old site and
        // cookies.
        val current = session
        val deviceId = prefs.getString("device_id", null)
        // The local sign-in is dropped whether or not the stored token could be read.
        val token = try {
            if (deviceId != null) {
                withContext(Dispatchers.IO) { savedSignIn.read(current.site, deviceId) }
            } else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            null
        } finally {
            clearSessionLocked()
        }
        // A blank site sends nothing; the local state is already cleared either way.
        if (current.site.isNotBlank()) {
            if (deviceId != null && token != null) {
                try {
                    rawExchange(
                        current,
                        resumeEndpoint,
                        sessionBody("revoke", deviceId, token),
                        "application/json",
                        loginFlow = true,
                        followGet = true
                    )
                } catch (failure: ApiFailure) {
                    // A 401 with invalidResumeCode means the token is already invalid, so it is
                    // ignored. Any other failure propagates, but the local sign-in stays cleared.
                    if (failure.status != 401 || failure.code != invalidResumeCode) throw failure
                }
            } else {
                // Without a device id or stored token, the web logout page is requested instead,
                // with redirects allowed.
                rawExchange(current, "login/logout.php", loginFlow = true, followGet = false, allowRedirect = true)
            }
        }
    }

    internal suspend fun restoreSession(): Boolean = sessionMutex.withLock {
        val current = session
        restoreLocked(current) != null
    }

    /**
     * The caller must hold sessionMutex. It returns null when there is no site, device id or
     * stored token, and wraps a read failure as SignInRecoveryFailure. The resume call runs on a
     * fresh cookie jar that keeps the same signIn, so a failed restore leaves the active session
     * untouched.
     */
    private suspend fun restoreLocked(current: SiteSession): SiteSession? {
        if (current.site.isBlank()) return null
        val deviceId = prefs.getString("device_id", null) ?: return null
        val token = try {
            withContext(Dispatchers.IO) { savedSignIn.read(current.site, deviceId) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            throw SignInRecoveryFailure("无法读取此设备保存的登录状态。请重试，或重新登录。", failure)
        } ?: return null
        val restored = SiteSession(current.site, current.signIn)
        val outcome = try {
            rawExchange(
                restored,
                resumeEndpoint,
                sessionBody("restore", deviceId, token),
                "application/json",
                loginFlow = true,
                followGet = true
            )
        } catch (failure: ApiFailure) {
            // A rejected token clears the stored sign-in and ends the session. 404 or 405 means
            // the site has no resume endpoint.
            if (failure.status == 401 && failure.code == invalidResumeCode) {
                clearSessionLocked()
                throw SessionExpired()
            }
            if (failure.status == 404 || failure.status == 405) {
                throw SignInRecoveryFailure("站点暂未提供安卓登录恢复服务，请联系管理员更新站点。", failure)
            }
            throw failure
        }
        val response = decodeJson(outcome, loginFlow = true)
        val sessionCookie = response.optString("session_cookie", "")
        // If the reply names session_cookie, that cookie must now be in the jar. Otherwise any
        // cookie but device_token counts, so a jar holding only device_token fails.
        val issuedSession = restored.cookies.cookieStore.cookies.any { cookie ->
            if (sessionCookie.isBlank()) cookie.name != "device_token" else cookie.name == sessionCookie
        }
        if (!response.optBoolean("success") || !issuedSession) {
            throw SignInRecoveryFailure("站点未能建立登录会话，请重试。")
        }
        // The session is installed only after success.
        session = restored
        return restored
    }

    internal suspend fun login(username: String, password: String): LoginReply {
        return sessionMutex.withLock {
            // Clearing first gives every login a new signIn and empty cookies, so exchange calls
            // that captured the old session will not adopt the new one.
            clearSessionLocked()
            val current = session
            // The device id is created once and persisted; a failed commit throws before anything
            // is sent.
            val deviceId = withContext(Dispatchers.IO) {
                prefs.getString("device_id", null)
                    ?: UUID.randomUUID().toString().also { deviceId ->
                        check(prefs.edit().putString("device_id", deviceId).commit()) { "无法保存设备信息" }
                    }
            }
            val body = formBody(
                mapOf(
                    "usernameOrEmail" to username,
                    "password" to password,
                    "deviceId" to deviceId,
                    "deviceName" to "Android",
                    "android_resume" to "1"
                )
            )
            loginRequest(current, "login/authentication_login.php", body, commitSession = true)
        }
    }

    /**
     * loginFlow makes SessionExpired propagate here instead of triggering a restore.
     */
    suspend fun challenge(): JSONObject =
        jsonRequest("login/two_factor_action.php", loginFlow = true)

    internal suspend fun challengeAction(
        action: String,
        csrf: String,
        method: String = "",
        code: String = ""
    ): LoginReply {
        return sessionMutex.withLock {
            val current = session
            val body = jsonBody(
                JSONObject()
                    .put("action", action)
                    .put("csrf_token", csrf)
                    .put("method", method)
                    .put("code", code)
            )
            // Only "verify" can finish sign-in and store the token.
            loginRequest(current, "login/two_factor_action.php", body, commitSession = action == "verify")
        }
    }

    private suspend fun loginRequest(
        current: SiteSession,
        path: String,
        body: RequestBody,
        commitSession: Boolean
    ): LoginReply {
        val outcome = rawExchange(current, path, body, loginFlow = true, followGet = true)
        val data = decodeJson(outcome, true)
        // The token is removed from the reply data whether or not it is stored, so it never
        // reaches LoginReply.
        val token = data.remove("android_session_token") as? String
        if (!commitSession || !data.optBoolean("success")) return LoginReply(data)
        // A successful login without a usable token is reported as a server issue; the session
        // cookies still stand.
        if (token == null || !isSignInToken(token)) {
            return LoginReply(data, SignInPersistenceIssue.Server)
        }

        // A storage failure is logged by exception class only and returned as Storage, so the
        // login itself still succeeds.
        val issue = try {
            // login writes device_id before sending; if it is missing, checkNotNull throws and the
            // failure is caught below.
            val deviceId = checkNotNull(prefs.getString("device_id", null))
            withContext(Dispatchers.IO) { savedSignIn.write(current.site, deviceId, token) }
            null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Log.w("WmsSession", "Unable to persist sign-in (${failure.javaClass.simpleName})")
            SignInPersistenceIssue.Storage
        }
        return LoginReply(data, issue)
    }

    suspend fun dashboard(): JSONObject = nativeGet("dashboards/member_home.php")

    suspend fun inventory(): JSONArray = nativePost("inventory/data.php").getJSONArray("data")

    suspend fun records(type: String, range: String): JSONArray {
        // Only these two types are allowed, giving paths such as "exits/data.php".
        require(type == "entry" || type == "exits")
        return nativePost(
            "$type/data.php",
            JSONObject().put("date_range", range)
        ).getJSONArray("data")
    }

    internal suspend fun nativeGet(path: String, params: Map<String, String> = emptyMap()) =
        jsonRequest(nativeUrl(path, params))

    internal suspend fun nativePost(path: String, payload: JSONObject = JSONObject()) =
        jsonRequest(path, jsonBody(payload))

    internal suspend fun nativeForm(path: String, fields: Map<String, String>) =
        jsonRequest(path, formBody(fields))

    internal suspend fun nativeUpload(
        path: String,
        fields: Map<String, String>,
        files: List<Pair<String, Uri>>
    ): JSONObject {
        // A new random boundary for each upload.
        val boundary = "Wms-${UUID.randomUUID()}"
        val resolver = context.contentResolver
        // Writes every field part, then every file part, then the closing delimiter. Field values
        // are written as given; names pass through partValue.
        val body = RequestBody("multipart/form-data; boundary=$boundary") { output ->
            fields.forEach { (name, value) ->
                output.utf8("--$boundary\r\nContent-Disposition: form-data; name=\"${name.partValue()}\"\r\n\r\n")
                output.utf8(value)
                output.utf8("\r\n")
            }
            files.forEach { (name, uri) ->
                require(uri.scheme == "content") { "请选择设备上的文件" }
                // Falls back to "upload" when the query returns null, finds no row or gives a
                // blank name.
                val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
                    .orEmpty()
                    .ifBlank { "upload" }
                // A type with control characters such as CR or LF would break the header line, so
                // it becomes application/octet-stream.
                val type = resolver.getType(uri)
                    ?.takeIf { value -> value.none(Char::isISOControl) }
                    ?: "application/octet-stream"
                output.utf8(
                    "--$boundary\r\nContent-Disposition: form-data; name=\"${name.partValue()}\"; " +
                        "filename=\"${displayName.partValue()}\"\r\n"
                )
                output.utf8("Content-Type: $type\r\n\r\n")
                // A null stream throws IOException instead of sending an empty part.
                resolver.openInputStream(uri)?.use { input -> input.copyTo(output) }
                    ?: throw IOException("无法读取所选文件")
                output.utf8("\r\n")
            }
            // The boundary followed by "--" ends the multipart body.
            output.utf8("--$boundary--\r\n")
        }
        return jsonRequest(path, body)
    }

    internal suspend fun nativeHtml(path: String): NativeHtmlPage {
        val outcome = exchange(path, accept = "text/html, application/json")
        return NativeHtmlPage(outcome.target, outcome.text())
    }

    internal suspend fun nativeBytes(path: String, params: Map<String, String> = emptyMap()) =
        exchange(nativeUrl(path, params), accept = "*/*").bytes

    private suspend fun jsonRequest(
        path: String,
        body: RequestBody? = null,
        loginFlow: Boolean = false
    ): JSONObject = decodeJson(exchange(path, body, loginFlow = loginFlow), loginFlow)

    /**
     * One decoder for every reply: DecodeJsonPayload.kt reads the JSON, and names a body that is
     * not JSON by its status.
     */
    private suspend fun decodeJson(outcome: Reply, loginFlow: Boolean): JSONObject =
        withContext(Dispatchers.Default) { decodeJsonPayload(outcome, loginFlow) }

    private suspend fun exchange(
        path: String,
        body: RequestBody? = null,
        accept: String = "application/json",
        loginFlow: Boolean = false
    ): Reply {
        // Captured before sending, so after SessionExpired the code can see whether another caller
        // has replaced the session.
        val current = session
        val failure = try {
            return rawExchange(current, path, body, accept, loginFlow, followGet = true)
        } catch (expired: SessionExpired) {
            expired
        }
        if (loginFlow) throw failure

        // Another caller may already have replaced the session; only restore it once.
        val recovered = sessionMutex.withLock {
            val active = session
            // A different signIn means a clear or a new login happened, so the first failure is
            // rethrown. The same signIn on a new object means another caller already restored, and
            // that session is reused. Otherwise this caller restores.
            when {
                active.signIn !== current.signIn -> null
                active !== current -> active
                else -> restoreLocked(current)
            }
        } ?: throw failure
        // A request with a body is never resent after a restore; the user is asked to refresh and
        // check first.
        if (body != null) {
            throw IOException("登录已恢复，请刷新页面，核对后重新操作")
        }
        // The retry is a plain request with no loginFlow. If it expires again, SessionExpired
        // propagates.
        return rawExchange(recovered, path, accept = accept, followGet = true)
    }

    /**
     * allowRedirect is false unless a caller asks for it; only the web logout does.
     */
    private suspend fun rawExchange(
        current: SiteSession,
        path: String,
        body: RequestBody? = null,
        accept: String = "application/json",
        loginFlow: Boolean = false,
        followGet: Boolean = true,
        allowRedirect: Boolean = false
    ): Reply = withContext(Dispatchers.IO) {
        // The one request path of the app (RawExchange.kt), kept off the caller's thread.
        com.galvelia.warehouse.rawExchange(current, path, body, accept, loginFlow, followGet, allowRedirect)
    }
}
