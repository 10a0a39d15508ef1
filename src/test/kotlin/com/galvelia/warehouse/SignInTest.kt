package com.galvelia.warehouse

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The network and sign-in layer (Api) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() = Backend.fresh()

    /**
     * The state these tests write is announced on the main looper; run it before the looper is
     * reset, or Compose's dispatcher waits for the lost message in every later test.
     */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls configure before every login, so the helper can be called several times on the same
     * Api, as the password-reset test does three times.
     */
    private suspend fun signIn(api: Api, account: String, password: String): LoginReply {
        api.configure(Backend.SITE)
        return api.login(account, password)
    }

    /**
     * Tests read login_name from this reply to prove which account the session belongs to; without
     * a session the call throws SessionExpired.
     */
    private suspend fun currentUser(api: Api) = api.nativeGet("settings/user/get_current_user.php")

    @Test
    fun signsInWithAPassword() = runBlocking {
        val api = Api(context)
        val error = mutableStateOf("")
        var signedIn = false
        // submitLogin reports through the states it is given. The callback gets null on success,
        // so signedIn is true only when no error came back, and the error text serves as the
        // assertion message.
        submitLogin(api, { signedIn = it == null }, mutableStateOf(LoginInput(Backend.SITE, "admin", "Admin@12345")),
            mutableStateOf(""), mutableStateOf(null), error)
        assertTrue(error.value, signedIn)
        assertEquals("admin", currentUser(api).getString("login_name"))
    }

    @Test
    fun signsInWithTotpAndWithAMailedCode() = runBlocking {
        // The same account goes through both second factors in turn, each time with a new Api, so
        // no session carries over between the two rounds.
        for (method in listOf("totp", "email")) {
            val api = Api(context)
            val verification = mutableStateOf<LoginVerification?>(null)
            val csrf = mutableStateOf("")
            // A second-factor account must not finish at the password step, so the success
            // callback fails the test. Instead, verification receives the offered methods and csrf
            // receives the token that the challenge calls need.
            submitLogin(api, { fail("no second factor asked") }, mutableStateOf(LoginInput(Backend.SITE, "auditor", "Auditor@12345")),
                csrf, verification, mutableStateOf(""))
            assertTrue(verification.value!!.methods.contains(method))
            val code = if (method == "totp") Backend.totp("JBSWY3DPEHPK3PXP") else {
                api.challengeAction("send", csrf.value, method)
                Backend.mailedCode("auditor@example.com")
            }
            val reply = api.challengeAction("verify", csrf.value, method, code)
            assertTrue(reply.data.toString(), reply.data.optBoolean("success"))
            // A successful verify is not enough on its own: the reply must also carry no
            // persistenceIssue.
            assertNull(reply.persistenceIssue)
            assertEquals("auditor", currentUser(api).getString("login_name"))
        }
    }

    @Test
    fun aNewLaunchRestoresTheSavedSignInUntilItIsRevoked() = runBlocking {
        assertTrue(signIn(Api(context), "admin", "Admin@12345").data.optBoolean("success"))
        val nextLaunch = Api(context)
        // A fresh Api must restore the saved sign-in and reach the server as the same user.
        assertTrue(nextLaunch.restoreSession())
        assertEquals("admin", currentUser(nextLaunch).getString("login_name"))
        // The stand-in forgets every token, as when it expires or is revoked elsewhere.
        Backend.fresh()
        // After the reset, the first restore throws SessionExpired rather than returning false.
        // The next restore returns false, which shows that the failed attempt dropped the saved
        // token.
        try {
            Api(context).restoreSession()
            fail("restored a revoked sign-in")
        } catch (expected: SessionExpired) {
        }
        assertFalse("the dead token is dropped", Api(context).restoreSession())
    }

    @Test
    fun logoutRevokesTheSavedSignIn() = runBlocking {
        val api = Api(context)
        signIn(api, "admin", "Admin@12345")
        // Logout must both clear the saved sign-in, so a later restore finds nothing, and end the
        // session of the same client, so its next read throws SessionExpired.
        api.logout()
        assertFalse(Api(context).restoreSession())
        try {
            currentUser(api)
            fail("still signed in")
        } catch (expected: SessionExpired) {
        }
    }

    @Test
    fun registersAUserAndResetsAForgottenPassword() = runBlocking {
        val api = Api(context)
        api.configure(Backend.SITE)
        api.nativeForm("login/send_email_code.php", mapOf("email" to "new@example.com"))
        api.nativeForm("login/register_action.php", mapOf("login_name" to "newbie", "email" to "new@example.com",
            "code" to Backend.mailedCode("new@example.com"), "password" to "First@123"))
        assertTrue(signIn(api, "newbie", "First@123").data.optBoolean("success"))

        api.nativeForm("login/forgot_password.php", mapOf("email" to "new@example.com"))
        // The reset mail holds an https link with a token query parameter. The token is cut from
        // the newest mail and posted with the new password twice.
        val link = Regex("https://\\S+token=\\S+").find(Backend.outbox("new@example.com").last())!!.value
        val token = URI(link).query.substringAfter("token=")
        api.nativeForm("login/reset_password_handler.php", mapOf("token" to token, "new_password" to "Second@123", "confirm_password" to "Second@123"))
        assertFalse(signIn(api, "newbie", "First@123").data.optBoolean("success"))
        assertTrue(signIn(api, "newbie", "Second@123").data.optBoolean("success"))
    }

    @Test
    fun configureTakesOnlyAPlainHttpsSite() = runBlocking {
        val api = Api(context)
        // Each address breaks one rule: plain http, an explicit port, user info, a query, a
        // dot-dot segment, or no scheme. Every one must throw IllegalArgumentException with the
        // same message.
        for (bad in listOf("http://localhost/vuexy", "https://localhost:8443/vuexy", "https://u@localhost/vuexy",
            "https://localhost/vuexy?x=1", "https://localhost/vuexy/../admin", "localhost/vuexy")) {
            try {
                api.configure(bad)
                fail("accepted $bad")
            } catch (expected: IllegalArgumentException) {
                assertEquals("请输入有效的 HTTPS 站点地址（含 /vuexy）", expected.message)
            }
        }
        // Surrounding spaces are trimmed before the check, and the stored baseUrl then equals
        // Backend.SITE.
        api.configure("  https://localhost/vuexy  ")
        assertEquals(Backend.SITE, api.baseUrl)
    }

    @Test
    fun aLostSessionIsRestoredOnceForAReadButNotForAWrite() = runBlocking {
        signIn(Api(context), "admin", "Admin@12345")
        // A fresh client has the saved token but no session cookie: its first GET gets 401.
        assertEquals("admin", currentUser(Api(context)).getString("login_name"))
        // A POST from another fresh client is not sent again after the restore. It fails with an
        // IOException asking the user to refresh, check and redo the action, so the write does not
        // happen twice.
        try {
            Api(context).nativePost("inventory/data.php")
            fail("a write was resent after the restore")
        } catch (expected: IOException) {
            assertEquals("登录已恢复，请刷新页面，核对后重新操作", expected.message)
        }
    }

    @Test
    fun repliesThatAreNotJsonAreNamedByStatusAndPage() {
        // Decodes one made-up reply and returns the ApiFailure it must throw; a reply that decodes
        // instead fails the test.
        fun failure(status: Int, body: String, loginFlow: Boolean = false): ApiFailure = try {
            decodeJsonPayload(Reply(URI(Backend.SITE), body.toByteArray(), status), loginFlow)
            throw AssertionError("decoded $body")
        } catch (failure: ApiFailure) {
            failure
        }
        // A password input marks a body as a login page, which is told apart from other non-JSON
        // bodies.
        val form = """<input type="password" name="password">"""
        // Non-JSON bodies are classed by status and content. A 502 gives code server, and a 404
        // says the site lacks the Android service. A login page gives wrong_entry, or a distinct
        // message when its form posts to authentication_login.php. A 400 during the login flow,
        // and a 403, each get their own message; plain text with status 200 gives
        // invalid_response.
        assertEquals("server", failure(502, "Bad gateway").code)
        assertEquals("站点暂未提供安卓服务，请联系管理员更新站点。", failure(404, "Not found").message)
        assertEquals("wrong_entry", failure(200, "<html><title>Vuexy</title><form>$form</form></html>").code)
        assertEquals("站点暂未提供安卓登录服务，请联系管理员更新站点。",
            failure(200, """<html><form action="authentication_login.php">$form</form></html>""").message)
        assertEquals("站点登录接口暂不可用，请检查网络或稍后重试。", failure(400, "Bad request", loginFlow = true).message)
        assertEquals("请求失败（403）", failure(403, "Forbidden").message)
        assertEquals("invalid_response", failure(200, "OK").code)
        // JSON is read whatever the status; an array comes back under "data".
        val rows = decodeJsonPayload(Reply(URI(Backend.SITE), "\uFEFF[{\"id\":1}]".toByteArray(), 200), false)
        assertEquals(1, (rows.getJSONArray("data")[0] as JSONObject).getInt("id"))
    }
}
