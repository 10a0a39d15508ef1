// Stand-in for the company's WMS site backend: sign-in, two-factor step, device tokens and account access.
package com.galvelia.wms

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object WmsSignIn {
    private val tokenFormat = Regex("^[0-9a-f]{12}:[0-9a-f]{64}$")
    private val emailFormat = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val tokenLife = Duration.ofDays(30)
    private val codeLife = Duration.ofMinutes(10)
    private val resetLife = Duration.ofMinutes(30)

    /** Form: usernameOrEmail, password, deviceId, deviceName, android_resume. */
    fun login(call: Call): Reply {
        val state = call.state
        call.session?.let { state.sessions.remove(it.id) }
        val account = call.param("usernameOrEmail").trim()
        val password = call.param("password")
        if (account.isEmpty() || password.isEmpty()) return Reply(200, WmsServer.failure("请输入账号和密码"))
        val user = state.users.firstOrNull { user ->
            user.active && (user.loginName.equals(account, true) || (user.email.isNotBlank() && user.email.equals(account, true)))
        }
        if (user == null || !user.password.matches(password)) return Reply(200, WmsServer.failure("账号或密码错误"))
        val deviceId = if (call.param("android_resume") == "1") call.param("deviceId").trim() else ""
        val session = state.newSession()
        if (user.twoFactorMethods.isEmpty()) return signedIn(call, session, user, deviceId)
        // The half sign-in waits in this session until the second factor is verified.
        session.pendingUserId = user.id
        session.pendingDeviceId = deviceId
        session.pendingDeviceName = call.param("deviceName").trim()
        val body = JSONObject().put("success", false).put("requires_two_factor", true).put("message", "请完成两步验证")
        return Reply(200, body, listOf(WmsState.sessionCookie(session.id)))
    }

    /** GET: the pending sign-in's csrf token, methods and masked e-mail. */
    fun challenge(call: Call): Reply {
        val session = call.session
        val user = pendingUser(call) ?: return Reply(200, WmsServer.failure("登录状态已失效，请重新登录"))
        val body = JSONObject()
            .put("success", true)
            .put("csrf_token", session!!.csrf)
            .put("methods", JSONArray(user.twoFactorMethods))
        if ("email" in user.twoFactorMethods) body.put("email", maskEmail(user.email))
        return Reply(200, body)
    }

    /** POST JSON {action, csrf_token, method, code}; action is send, verify or cancel. */
    fun challengeAction(call: Call): Reply {
        val state = call.state
        val session = call.session
        val user = pendingUser(call) ?: return Reply(200, WmsServer.failure("登录状态已失效，请重新登录"))
        if (!sameText(call.param("csrf_token"), session!!.csrf)) return Reply(200, WmsServer.failure("页面已过期，请重新登录"))
        return when (call.param("action")) {
            "send" -> {
                if ("email" !in user.twoFactorMethods) return Reply(200, WmsServer.failure("该账号未启用邮箱验证"))
                val code = WmsState.sixDigits()
                session.emailCode = IssuedCode(code, Instant.now().plus(codeLife))
                state.sendMail(user.email, "WMS 登录验证码", "您的登录验证码是 $code，10 分钟内有效。如非本人操作，请修改密码。")
                Reply(200, JSONObject().put("success", true).put("message", "验证码已发送至 ${maskEmail(user.email)}"))
            }
            "verify" -> {
                val method = call.param("method").trim()
                val code = call.param("code").trim()
                if (method !in user.twoFactorMethods || !checkSecondFactor(session, user, method, code)) {
                    return Reply(200, WmsServer.failure("验证码错误"))
                }
                // The session id changes once the sign-in is complete.
                state.sessions.remove(session.id)
                val signedIn = state.newSession()
                signedIn(call, signedIn, user, session.pendingDeviceId)
            }
            "cancel" -> {
                state.sessions.remove(session.id)
                Reply(200, JSONObject().put("success", true), listOf(WmsState.expiredSessionCookie()))
            }
            else -> Reply(400, WmsServer.failure("未知操作"))
        }
    }

    /** POST JSON {action: restore|revoke, device_id, token}. */
    fun androidSession(call: Call): Reply {
        val state = call.state
        val stored = findToken(state, call.param("token").trim(), call.param("device_id").trim())
        val invalid = JSONObject().put("success", false).put("code", "android_session_invalid").put("message", "保存的登录已失效，请重新登录。")
        return when (call.param("action")) {
            "restore" -> {
                if (stored == null) return Reply(401, invalid)
                val session = state.newSession()
                session.userId = stored.userId
                Reply(200, JSONObject().put("success", true).put("session_cookie", WmsState.SESSION_COOKIE), listOf(WmsState.sessionCookie(session.id)))
            }
            "revoke" -> {
                call.session?.let { state.sessions.remove(it.id) }
                val cookies = listOf(WmsState.expiredSessionCookie())
                if (stored == null) return Reply(401, invalid, cookies)
                state.deviceTokens.remove(stored.selector)
                Reply(200, JSONObject().put("success", true).put("message", "已退出登录"), cookies)
            }
            else -> Reply(400, WmsServer.failure("未知操作"))
        }
    }

    fun logout(call: Call): Reply {
        call.session?.let { call.state.sessions.remove(it.id) }
        return Reply(200, JSONObject().put("success", true).put("message", "已退出登录"), listOf(WmsState.expiredSessionCookie()))
    }

    /** Form: email. Mails a six-digit registration code. */
    fun sendEmailCode(call: Call): Reply {
        val state = call.state
        val email = call.param("email").trim()
        if (!emailFormat.matches(email)) return Reply(200, WmsServer.failure("请输入有效的邮箱地址"))
        if (state.users.any { it.email.equals(email, true) }) return Reply(200, WmsServer.failure("该邮箱已注册"))
        val code = WmsState.sixDigits()
        state.registrationCodes[email.lowercase()] = IssuedCode(code, Instant.now().plus(codeLife))
        state.sendMail(email, "WMS 注册验证码", "您的注册验证码是 $code，10 分钟内有效。")
        return Reply(200, JSONObject().put("success", true).put("message", "验证码已发送，请查收邮箱"))
    }

    /** Form: login_name, email, code, password. */
    fun register(call: Call): Reply {
        val state = call.state
        val loginName = call.param("login_name").trim()
        val email = call.param("email").trim()
        val code = call.param("code").trim()
        val password = call.param("password")
        if (loginName.isEmpty() || email.isEmpty() || code.isEmpty() || password.isEmpty()) {
            return Reply(200, WmsServer.failure("请填写完整的注册信息"))
        }
        if (loginName.length !in 3..32 || loginName.any { it.isWhitespace() || it == '@' }) {
            return Reply(200, WmsServer.failure("账号需为 3 到 32 个字符，不能包含空格或 @"))
        }
        if (!emailFormat.matches(email)) return Reply(200, WmsServer.failure("请输入有效的邮箱地址"))
        if (password.length < 6) return Reply(200, WmsServer.failure("密码至少需要 6 位"))
        if (state.users.any { it.loginName.equals(loginName, true) }) return Reply(200, WmsServer.failure("该账号已被使用"))
        if (state.users.any { it.email.equals(email, true) }) return Reply(200, WmsServer.failure("该邮箱已注册"))
        val issued = state.registrationCodes[email.lowercase()]
        if (issued == null || issued.expires.isBefore(Instant.now()) || !sameText(issued.code, code)) {
            return Reply(200, WmsServer.failure("邮箱验证码错误或已过期"))
        }
        state.registrationCodes.remove(email.lowercase())
        state.users += User(
            id = (state.users.maxOfOrNull { it.id } ?: 0) + 1,
            loginName = loginName,
            email = email,
            password = PasswordHash.of(password),
            userName = loginName,
            phone = "",
            region = "",
            jobTitle = "",
            role = "user",
            totpSecret = "",
            emailTwoFactor = false,
            recoveryCodes = mutableListOf(),
            modules = WmsState.MODULES.associateWith { it == "warehouse_owner_features" },
        )
        return Reply(200, JSONObject().put("success", true).put("message", "注册成功，请返回登录"))
    }

    /** Form: email. Mails a single-use reset link when the address belongs to an account. */
    fun forgotPassword(call: Call): Reply {
        val state = call.state
        val email = call.param("email").trim()
        if (!emailFormat.matches(email)) return Reply(200, WmsServer.failure("请输入有效的邮箱地址"))
        state.users.firstOrNull { it.active && it.email.equals(email, true) }?.let { user ->
            val token = WmsState.hex(32)
            state.resetTokens[token] = ResetToken(user.id, Instant.now().plus(resetLife))
            val link = "${call.site}login/auth-reset-password-cover.php?token=$token"
            state.sendMail(user.email, "WMS 重置密码", "请在 30 分钟内打开以下链接重置密码（仅可使用一次）：\n$link\n\n重置令牌：$token")
        }
        // The reply is the same whether or not the address is known.
        return Reply(200, JSONObject().put("success", true).put("message", "如果该邮箱已注册，重置链接已发送，请查收邮件"))
    }

    /** Form: token, new_password, confirm_password. */
    fun resetPassword(call: Call): Reply {
        val state = call.state
        val token = call.param("token").trim()
        val password = call.param("new_password")
        val stored = state.resetTokens[token]
        if (stored == null || stored.expires.isBefore(Instant.now())) return Reply(200, WmsServer.failure("重置链接无效或已过期"))
        if (password != call.param("confirm_password")) return Reply(200, WmsServer.failure("两次输入的密码不一致"))
        if (password.length < 6) return Reply(200, WmsServer.failure("密码至少需要 6 位"))
        val user = state.users.firstOrNull { it.id == stored.userId && it.active } ?: return Reply(200, WmsServer.failure("重置链接无效或已过期"))
        user.password = PasswordHash.of(password)
        state.resetTokens.values.removeIf { it.userId == user.id }
        // Old sign-ins end with the old password.
        state.deviceTokens.values.removeIf { it.userId == user.id }
        state.sessions.values.removeIf { it.userId == user.id }
        return Reply(200, JSONObject().put("success", true).put("message", "密码已重置，请使用新密码登录"))
    }

    fun modules(call: Call): Reply {
        val user = call.user!!
        val flags = JSONObject()
        WmsState.MODULES.forEach { flags.put(it, user.modules[it] == true) }
        return Reply(200, JSONObject().put("success", true).put("data", flags))
    }

    fun currentUser(call: Call): Reply {
        val user = call.user!!
        val body = JSONObject()
            .put("success", true)
            .put("id", user.id)
            .put("login_name", user.loginName)
            .put("user_name", user.userName)
            .put("email", user.email)
            .put("phone", user.phone)
            .put("region", user.region)
            .put("job_title", user.jobTitle)
            .put("role", user.role)
            .put("is_super_admin", if (user.role == "super_admin") 1 else 0)
            .put("show_vmi", if (user.modules["vmi"] == true) 1 else 0)
            .put("show_hisense", if (user.modules["srm"] == true) 1 else 0)
        return Reply(200, body)
    }

    private fun signedIn(call: Call, session: Session, user: User, deviceId: String): Reply {
        session.userId = user.id
        call.state.account.signedIn(user.id, call.param("deviceName").ifBlank { "Android" })
        val body = JSONObject().put("success", true).put("message", "登录成功")
        if (deviceId.isNotEmpty()) body.put("android_session_token", issueToken(call.state, user, deviceId))
        return Reply(200, body, listOf(WmsState.sessionCookie(session.id)))
    }

    /** A 30-day token "<12 hex selector>:<64 hex secret>" bound to the device; only its hash is kept. */
    private fun issueToken(state: WmsState, user: User, deviceId: String): String {
        state.deviceTokens.values.removeIf { it.userId == user.id && it.deviceId == deviceId }
        val selector = WmsState.hex(6)
        val secret = WmsState.hex(32)
        state.deviceTokens[selector] = DeviceToken(selector, WmsState.sha256(secret), user.id, deviceId, Instant.now().plus(tokenLife))
        return "$selector:$secret"
    }

    private fun findToken(state: WmsState, token: String, deviceId: String): DeviceToken? {
        if (!tokenFormat.matches(token) || deviceId.isEmpty()) return null
        val stored = state.deviceTokens[token.substringBefore(':')] ?: return null
        if (stored.expires.isBefore(Instant.now())) {
            state.deviceTokens.remove(stored.selector)
            return null
        }
        if (!MessageDigest.isEqual(stored.validatorHash, WmsState.sha256(token.substringAfter(':')))) return null
        if (stored.deviceId != deviceId) return null
        return stored.takeIf { state.users.any { it.id == stored.userId && it.active } }
    }

    private fun pendingUser(call: Call): User? {
        val id = call.session?.pendingUserId ?: return null
        return call.state.users.firstOrNull { it.id == id && it.active }
    }

    private fun checkSecondFactor(session: Session, user: User, method: String, code: String): Boolean = when (method) {
        "totp" -> WmsTotp.verify(user.totpSecret, code)
        "email" -> {
            val issued = session.emailCode
            val valid = issued != null && issued.expires.isAfter(Instant.now()) && sameText(issued.code, code)
            if (valid) session.emailCode = null
            valid
        }
        "recovery" -> {
            // Each recovery code works once.
            val match = user.recoveryCodes.firstOrNull { it.equals(code, true) }
            if (match != null) user.recoveryCodes.remove(match)
            match != null
        }
        else -> false
    }

    private fun maskEmail(email: String): String {
        val local = email.substringBefore('@')
        return "${local.take(if (local.length > 2) 2 else 1)}***@${email.substringAfter('@')}"
    }

    private fun sameText(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
