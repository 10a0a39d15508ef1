// Stand-in for the company's WMS site backend: the account pages (profile and avatar, password,
// two-factor setup, sign-in devices, notifications, mail settings and rules, enterprise inbox,
// Excel analysis, web-site theme, admin users and secrets).
package com.galvelia.wms

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.json.JSONArray
import org.json.JSONObject

/** A two-factor setup waiting for its code: an e-mailed code, or a new authenticator secret. */
internal class FactorSetupState(val method: String, val secret: String, var code: String)

/** What the account pages keep, loaded from the seed's "account" key. */
internal class AccountStore(seed: JSONObject) {
    private val data = seed.optJSONObject("account") ?: JSONObject()
    private val today = LocalDate.now()
    val avatars = HashMap<Int, ByteArray>()
    val themes = HashMap<Int, JSONObject>()
    val defaultTheme: JSONObject = data.optJSONObject("theme") ?: JSONObject()
    val devices = ArrayList<JSONObject>()
    /** Per session: the pending setup and the e-mailed code that authorises a change. */
    val setups = HashMap<String, FactorSetupState>()
    val manageCodes = HashMap<String, IssuedCode>()
    val verifiedEmails = HashMap<Int, String>()
    /** show_tools and allow_notice per user; show_vmi and show_hisense are the vmi and srm modules. */
    val flags = HashMap<Int, MutableMap<String, Int>>()
    val notifications = data.optJSONArray("notifications").objects().map { it.put("created_at", stamp(it)) }.toMutableList()
    val mailConfigs = HashMap<Int, JSONObject>()
    val filters = data.optJSONArray("mail_filters").objects().toMutableList()
    val messages = data.optJSONArray("inbox").objects().map { it.put("received_at", stamp(it)) }
    val secrets = data.optJSONArray("secrets").objects().toMutableList()
    var nextId = 1000

    init {
        data.optJSONObject("mail_config")?.let { all -> all.keys().forEach { mailConfigs[it.toInt()] = all.getJSONObject(it) } }
        data.optJSONObject("flags")?.let { all -> all.keys().forEach { key -> flags[key.toInt()] = all.getJSONObject(key).let { f -> f.keys().asSequence().associateWith { f.getInt(it) }.toMutableMap() } } }
    }

    private fun stamp(row: JSONObject) =
        today.minusDays(row.optLong("days_ago")).atTime(LocalTime.parse(row.optString("time", "09:00"))).toString().replace('T', ' ')

    /** A sign-in from the app, for the recent devices list. */
    fun signedIn(userId: Int, deviceName: String) {
        devices.add(0, JSONObject().put("user_id", userId).put("device_name", deviceName.ifBlank { "Android" }).put("os", "Android")
            .put("browser", "WMS App").put("device_type", "手机").put("last_login", LocalDateTime.now().withNano(0).toString().replace('T', ' '))
            .put("location", "本机").put("ip_address", InetAddress.getLoopbackAddress().hostAddress))
    }
}

internal object WmsAccount {
    private val emailFormat = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val codeLife = Duration.ofMinutes(10)
    private val flagKeys = listOf("show_tools", "show_vmi", "show_hisense", "allow_notice")

    private fun ok(message: String = "") = Reply(200, JSONObject().put("success", true).apply { if (message.isNotEmpty()) put("message", message) })
    private fun fail(message: String, status: Int = 200) = Reply(status, WmsServer.failure(message))
    private fun csrfFails(call: Call) = call.param("csrf_token") != call.session!!.csrf
    private fun store(call: Call) = call.state.account

    // Profile and avatar.

    /** Form: user_name, email, phone, region, job_title. */
    fun updateProfile(call: Call): Reply {
        val user = call.user!!
        val email = call.param("email").trim()
        if (call.param("user_name").isBlank()) return fail("请填写姓名")
        if (email.isNotEmpty() && !emailFormat.matches(email)) return fail("请输入有效的邮箱地址")
        if (call.state.users.any { it.id != user.id && email.isNotEmpty() && it.email.equals(email, true) }) return fail("该邮箱已被其他账号使用")
        user.userName = call.param("user_name").trim()
        user.email = email
        user.phone = call.param("phone").trim()
        user.region = call.param("region").trim()
        user.jobTitle = call.param("job_title").trim()
        return ok("资料已保存")
    }

    /** Multipart: one image file "avatar". */
    fun uploadAvatar(call: Call): Reply {
        val file = call.files.firstOrNull { it.name == "avatar" } ?: return fail("请选择头像图片")
        if (ImageIO.read(file.bytes.inputStream()) == null) return fail("头像须为图片文件")
        store(call).avatars[call.user!!.id] = file.bytes
        return ok("头像已更新")
    }

    fun resetAvatar(call: Call): Reply {
        store(call).avatars.remove(call.user!!.id)
        return ok("头像已重置")
    }

    /**
     * The user's avatar: the uploaded image, else a default one in a colour of the user's own. The
     * code names no path for the image, so it is this one beside upload_avatar.php.
     */
    fun avatar(call: Call): Reply {
        val user = call.user!!
        store(call).avatars[user.id]?.let { return Reply(200, JSONObject(), bytes = it, contentType = "image/png") }
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val colour = 0x7367F0 + user.id * 0x101010
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, colour)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Reply(200, JSONObject(), bytes = bytes, contentType = "image/png")
    }

    /** JSON {password}: deactivates the account and ends its sign-ins; its history stays. */
    fun cancelAccount(call: Call): Reply {
        val user = call.user!!
        if (!user.password.matches(call.param("password"))) return fail("密码错误")
        if (user.role == "super_admin") return fail("超级管理员账号不能注销")
        user.active = false
        endSignIns(call, user, keepCurrent = false)
        return ok("账号已注销")
    }

    private fun endSignIns(call: Call, user: User, keepCurrent: Boolean) {
        call.state.deviceTokens.values.removeIf { it.userId == user.id }
        call.state.sessions.values.removeIf { it.userId == user.id && !(keepCurrent && it === call.session) }
    }

    // Password: the page posts JSON to settings/password.php; the helper posts a form.

    fun changePassword(call: Call): Reply {
        val user = call.user!!
        val old = call.param("old_password").ifEmpty { call.param("currentPassword") }
        val new = call.param("new_password").ifEmpty { call.param("newPassword") }
        if (!user.password.matches(old)) return fail("当前密码错误")
        if (new.length < 6) return fail("新密码至少需要 6 位")
        if (call.param("action") == "change_password" && new != call.param("new_password2")) return fail("两次输入的新密码不一致")
        user.password = PasswordHash.of(new)
        endSignIns(call, user, keepCurrent = true)
        return ok("密码已修改")
    }

    // Two-factor settings.

    fun twoFactorState(call: Call): Reply {
        val user = call.user!!
        val verified = store(call).verifiedEmails[user.id] ?: user.email
        val body = JSONObject().put("success", true)
            .put("enabled", user.twoFactorMethods.isNotEmpty())
            .put("email_enabled", user.emailTwoFactor)
            .put("totp_enabled", user.totpSecret.isNotBlank())
            .put("email_changed", user.emailTwoFactor && !verified.equals(user.email, true))
            .put("csrf_token", call.session!!.csrf)
            .put("account_email", user.email)
            .put("email", if (user.emailTwoFactor) verified else "")
            .put("recovery_remaining", user.recoveryCodes.size)
            .put("methods", JSONArray(user.twoFactorMethods))
            .put("data", JSONArray(userDevices(call)))
        return Reply(200, body)
    }

    /** The app's sign-ins of this user, newest first. */
    fun devices(call: Call) = Reply(200, JSONObject().put("success", true).put("data", JSONArray(userDevices(call))))

    private fun userDevices(call: Call) = store(call).devices.filter { it.getInt("user_id") == call.user!!.id }.take(10)

    /** JSON {action, csrf_token, ...}; the page's and the helper files' action names are both taken. */
    fun twoFactorAction(call: Call): Reply {
        val user = call.user!!
        val session = call.session!!
        val account = store(call)
        if (csrfFails(call)) return fail("页面已过期，请刷新后重试")
        val action = call.param("action")
        when (action) {
            "cancel_setup" -> { account.setups.remove(session.id); return ok("已取消绑定") }
            "resend_setup", "send_setup" -> {
                val setup = account.setups[session.id]?.takeIf { it.method == "email" } ?: return fail("没有待验证的邮箱")
                setup.code = WmsState.sixDigits()
                call.state.sendMail(setup.secret, "WMS 邮箱验证", "您的邮箱验证码是 ${setup.code}。")
                return ok("验证码已重新发送")
            }
            "finish_setup", "confirm" -> return finishSetup(call, user, account.setups[session.id] ?: return fail("没有待完成的绑定"))
        }
        if (!user.password.matches(call.param("password"))) return fail("当前密码错误")
        if (action == "send_email" || action == "send_manage") {
            if (!user.emailTwoFactor) return fail("该账号未启用邮箱验证")
            val code = WmsState.sixDigits()
            account.manageCodes[session.id] = IssuedCode(code, Instant.now().plus(codeLife))
            call.state.sendMail(user.email, "WMS 安全验证", "您的安全验证码是 $code，10 分钟内有效。")
            return ok("验证码已发送")
        }
        if (user.twoFactorMethods.isNotEmpty() && !authorised(call, user)) return fail("验证码错误")
        return when (action) {
            "begin_email" -> {
                if (user.email.isBlank()) return fail("请先在个人资料中设置邮箱")
                val setup = FactorSetupState("email", user.email, WmsState.sixDigits())
                account.setups[session.id] = setup
                call.state.sendMail(user.email, "WMS 邮箱验证", "您的邮箱验证码是 ${setup.code}。")
                Reply(200, JSONObject().put("success", true).put("type", "setup").put("method", "email").put("destination", user.email).put("message", "验证码已发送至账号邮箱"))
            }
            "begin_totp" -> {
                val secret = (1..32).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[WmsState.random.nextInt(32)] }.joinToString("")
                account.setups[session.id] = FactorSetupState("totp", secret, "")
                val uri = "otpauth://totp/WMS:${user.loginName}?secret=$secret&issuer=WMS"
                Reply(200, JSONObject().put("success", true).put("type", "setup").put("method", "totp").put("qr_uri", uri).put("uri", uri).put("message", "请用验证器扫描二维码"))
            }
            "disable" -> {
                when (call.param("target")) {
                    "email" -> user.emailTwoFactor = false
                    "totp" -> user.totpSecret = ""
                    else -> return fail("请选择要关闭的验证方式")
                }
                if (!user.emailTwoFactor && user.totpSecret.isBlank()) user.recoveryCodes.clear()
                ok(if (call.param("target") == "email") "邮箱验证已关闭" else "验证器已关闭")
            }
            "recovery" -> {
                if (user.twoFactorMethods.isEmpty()) return fail("请先启用两步验证")
                Reply(200, JSONObject().put("success", true).put("recovery_codes", JSONArray(newRecoveryCodes(user))).put("message", "已生成新的恢复码"))
            }
            else -> fail("未知操作")
        }
    }

    private fun authorised(call: Call, user: User): Boolean {
        val code = call.param("code").trim()
        return when (call.param("method")) {
            "totp" -> user.totpSecret.isNotBlank() && WmsTotp.verify(user.totpSecret, code)
            "email" -> store(call).manageCodes.remove(call.session!!.id)?.let { it.expires.isAfter(Instant.now()) && it.code == code } == true
            "recovery" -> user.recoveryCodes.firstOrNull { it.equals(code, true) }?.also { user.recoveryCodes.remove(it) } != null
            else -> false
        }
    }

    private fun finishSetup(call: Call, user: User, setup: FactorSetupState): Reply {
        val code = call.param("code").trim()
        val valid = if (setup.method == "email") code == setup.code else WmsTotp.verify(setup.secret, code)
        if (!valid) return fail("验证码错误")
        store(call).setups.remove(call.session!!.id)
        val first = user.twoFactorMethods.isEmpty()
        if (setup.method == "email") {
            user.emailTwoFactor = true
            store(call).verifiedEmails[user.id] = setup.secret
        } else {
            user.totpSecret = setup.secret
        }
        val body = JSONObject().put("success", true).put("message", if (setup.method == "email") "邮箱验证已启用" else "验证器已绑定")
        if (first) body.put("recovery_codes", JSONArray(newRecoveryCodes(user)))
        return Reply(200, body)
    }

    private fun newRecoveryCodes(user: User): List<String> {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val codes = (1..8).map { (1..8).map { alphabet[WmsState.random.nextInt(alphabet.length)] }.joinToString("").chunked(4).joinToString("-") }
        user.recoveryCodes.clear()
        user.recoveryCodes.addAll(codes)
        return codes
    }

    // Web-site theme.

    fun theme(call: Call): Reply {
        val preferences = store(call).themes[call.user!!.id] ?: store(call).defaultTheme
        return Reply(200, JSONObject().put("success", true).put("preferences", JSONObject(preferences.toString())).put("csrf_token", call.session!!.csrf))
    }

    /** JSON {preferences, csrf_token}; the code names no save path, so it is the page's own api.php. */
    fun saveTheme(call: Call): Reply {
        if (csrfFails(call)) return fail("页面已过期，请刷新后重试")
        val preferences = call.json.optJSONObject("preferences") ?: return fail("请选择外观设置")
        val colour = preferences.optString("primary_color").trim()
        if (colour.isNotEmpty() && !colour.matches(Regex("#?[0-9A-Fa-f]{6}"))) return fail("主题色格式有误")
        store(call).themes[call.user!!.id] = preferences
        return ok("站点外观已保存")
    }

    // Notifications: each belongs to a user; is_dismissed 1 means read.

    private fun notices(call: Call) = store(call).notifications.filter { it.getInt("user_id") == call.user!!.id }

    fun notifications(call: Call): Reply {
        val items = notices(call).sortedByDescending { it.getString("created_at") }
        return Reply(200, JSONObject().put("success", true).put("items", JSONArray(items)).put("count", items.count { it.optInt("is_dismissed") == 0 }))
    }

    /** JSON {notification_id: id or "all", action: read or archive}. */
    fun dismissNotification(call: Call): Reply {
        val id = call.param("notification_id")
        val mine = notices(call)
        if (id == "all") mine.forEach { it.put("is_dismissed", 1) }
        else {
            val item = mine.firstOrNull { it.optString("id") == id } ?: return fail("通知不存在")
            if (call.param("action") == "archive") store(call).notifications.remove(item) else item.put("is_dismissed", 1)
        }
        return ok()
    }

    // Mail settings: the secrets are stored, never sent back.

    private val providers = mapOf("qq" to "qq", "sina" to "sina", "163" to "163")

    fun mailConfig(call: Call): Reply {
        val stored = store(call).mailConfigs[call.user!!.id] ?: return Reply(200, JSONObject().put("success", true))
        val data = JSONObject()
        listOf("email_address", "email_type", "uid", "recipient_email", "smtp_server", "smtp_port", "imap_server", "imap_port").forEach { data.put(it, stored.optString(it)) }
        data.put("auth_code_configured", stored.optString("auth_code").isNotEmpty()).put("send_key_configured", stored.optString("send_key").isNotEmpty())
        return Reply(200, JSONObject().put("success", true).put("data", data))
    }

    fun saveMailConfig(call: Call): Reply {
        val address = call.param("emailAddress").trim()
        val recipient = call.param("recipient_email").trim()
        if (!emailFormat.matches(address)) return fail("请输入有效的收件邮箱")
        if (recipient.isNotEmpty() && !emailFormat.matches(recipient)) return fail("请输入有效的通知接收邮箱")
        val ports = listOf(call.param("smtpPort"), call.param("imapPort"))
        if (ports.any { it.isNotBlank() && it.trim().toIntOrNull() !in 1..65535 }) return fail("端口须为 1 到 65535")
        val configs = store(call).mailConfigs
        val old = configs[call.user!!.id] ?: JSONObject()
        val type = call.param("emailType").takeIf { it in providers || it == "custom" } ?: "custom"
        val auth = call.param("authCode").let { if (it == "**********") old.optString("auth_code") else it }
        val sendKey = if (call.json.has("sendKeys")) call.param("sendKeys") else old.optString("send_key")
        configs[call.user!!.id] = JSONObject().put("email_address", address).put("email_type", type).put("uid", call.param("uid").trim())
            .put("recipient_email", recipient).put("smtp_server", call.param("smtpServer").trim()).put("smtp_port", call.param("smtpPort").trim())
            .put("imap_server", call.param("imapServer").trim()).put("imap_port", call.param("imapPort").trim()).put("auth_code", auth).put("send_key", sendKey)
        return ok("邮箱设置已保存")
    }

    private fun rules(call: Call) = store(call).filters.filter { it.getInt("user_id") == call.user!!.id }

    fun filterList(call: Call): Reply {
        val rows = rules(call).map { JSONObject().put("id", it.getInt("id")).put("email_address", it.getString("email_address")).put("nickname", it.optString("nickname")) }
        return Reply(200, JSONObject().put("success", true).put("data", JSONArray(rows)))
    }

    fun filterDetail(call: Call): Reply {
        val rule = rules(call).firstOrNull { it.optString("id") == call.param("id") } ?: return fail("规则不存在")
        return Reply(200, JSONObject().put("success", true).put("data", JSONObject(rule.toString()).apply { remove("user_id") }))
    }

    /** JSON {emailAddresses, nicknames, headers, backup, keywords, sheet, dates}: one rule per address, kept by address. */
    fun saveFilter(call: Call): Reply {
        val addresses = call.json.optJSONArray("emailAddresses").strings().map { it.trim() }
        val nicknames = call.json.optJSONArray("nicknames").strings()
        if (addresses.isEmpty() || addresses.size != nicknames.size) return fail("请填写关注邮箱和昵称")
        addresses.firstOrNull { !emailFormat.matches(it) }?.let { return fail("关注邮箱格式有误：$it") }
        if (nicknames.any { it.isBlank() }) return fail("请填写昵称")
        val account = store(call)
        addresses.forEachIndexed { index, address ->
            val rule = rules(call).firstOrNull { it.getString("email_address").equals(address, true) }
                ?: JSONObject().put("id", account.nextId++).put("user_id", call.user!!.id).also { account.filters += it }
            rule.put("email_address", address).put("nickname", nicknames[index].trim())
                .put("filter_header", call.json.optJSONArray("headers") ?: JSONArray()).put("backup_header", call.json.optJSONArray("backup") ?: JSONArray())
                .put("filter_keywords", call.json.optJSONArray("keywords") ?: JSONArray()).put("target_sheet", call.param("sheet")).put("date_columns", call.param("dates"))
        }
        return ok("规则已保存")
    }

    fun deleteFilter(call: Call): Reply {
        val rule = rules(call).firstOrNull { it.optString("id") == call.param("id") } ?: return fail("规则不存在")
        store(call).filters.remove(rule)
        return ok("规则已删除")
    }

    // Enterprise inbox: the messages for the user's own address, attachments served by index.

    private fun inbox(call: Call) = store(call).messages.filter { it.optString("to").equals(call.user!!.email, true) }

    /** The path the page reads its list from; the code names none, so it is this one under email/. */
    fun messages(call: Call): Reply {
        val rows = inbox(call).map { message ->
            val attachments = message.optJSONArray("attachments").objects().mapIndexed { index, file -> JSONObject().put("index", index).put("name", file.getString("name")).put("size", file.getString("text").toByteArray().size) }
            JSONObject(message.toString()).put("attachments", JSONArray(attachments))
        }
        return Reply(200, JSONObject().put("success", true).put("data", JSONArray(rows.sortedByDescending { it.getString("received_at") })))
    }

    /** GET id, attachment: the attachment's bytes. */
    fun attachment(call: Call): Reply {
        val message = inbox(call).firstOrNull { it.optString("id") == call.param("id") } ?: return fail("邮件不存在", 404)
        val file = message.optJSONArray("attachments").objects().getOrNull(call.param("attachment").toIntOrNull() ?: -1) ?: return fail("附件不存在", 404)
        return Reply(200, JSONObject(), bytes = file.getString("text").toByteArray(), contentType = file.optString("type", "application/octet-stream"))
    }

    /**
     * Multipart "file": an .xlsx. Per sheet: its name, data rows and header row, and the rows that hold
     * one of the keywords of the user's mail rules, with the columns the rules name (all when none).
     * The page posts here; the code names no path, so it is this one under email/.
     */
    fun excelAnalysis(call: Call): Reply {
        val file = call.files.firstOrNull() ?: return fail("请选择 Excel 文件")
        val workbook = try { WorkbookFactory.create(file.bytes.inputStream()) } catch (_: Exception) { return fail("无法读取该 Excel 文件") }
        val rules = rules(call)
        val keywords = rules.flatMap { it.optJSONArray("filter_keywords").strings() }.filter { it.isNotBlank() }
        val wanted = rules.flatMap { it.optJSONArray("filter_header").strings() }.toSet()
        val format = DataFormatter()
        val sheets = workbook.use { book ->
            (0 until book.numberOfSheets).map { book.getSheetAt(it) }.map { sheet ->
                val rows = sheet.toList().map { row -> (0 until maxOf(0, row.lastCellNum.toInt())).map { format.formatCellValue(row.getCell(it)) } }
                val headers = rows.firstOrNull().orEmpty()
                val columns = headers.indices.filter { wanted.isEmpty() || headers[it] in wanted }
                val matched = rows.drop(1).filter { row -> keywords.isEmpty() || row.any { cell -> keywords.any { it in cell } } }
                    .map { row -> JSONObject().apply { columns.forEach { put(headers[it], row.getOrElse(it) { "" }) } } }
                JSONObject().put("sheet", sheet.sheetName).put("rows", maxOf(0, rows.size - 1)).put("headers", JSONArray(headers)).put("matched", JSONArray(matched))
            }
        }
        return Reply(200, JSONObject().put("success", true).put("data", JSONArray(sheets)))
    }

    // Admin: users and their permissions, and the site's secrets.

    private fun manager(call: Call, module: String) = call.user!!.modules[module] == true

    private fun userFlags(call: Call, user: User): Map<String, Int> {
        val own = store(call).flags[user.id].orEmpty()
        return mapOf("show_tools" to (own["show_tools"] ?: 0), "show_vmi" to if (user.modules["vmi"] == true) 1 else 0,
            "show_hisense" to if (user.modules["srm"] == true) 1 else 0, "allow_notice" to (own["allow_notice"] ?: 0))
    }

    fun users(call: Call): Reply {
        if (!manager(call, "manage_users")) return fail("当前账号无权操作，请检查权限", 403)
        val rows = call.state.users.filter { it.active }.map { user ->
            JSONObject().put("id", user.id).put("name", user.userName).put("login_name", user.loginName).put("job_title", user.jobTitle)
                .put("role", user.role).put("is_super_admin", if (user.role == "super_admin") 1 else 0)
                .apply { userFlags(call, user).forEach { (key, value) -> put(key, value) } }
        }
        return Reply(200, JSONObject().put("success", true).put("csrf_token", call.session!!.csrf).put("current_user_id", call.user!!.id).put("data", JSONArray(rows)))
    }

    /** The target of an admin change, after the checks every change shares. */
    private fun target(call: Call): Pair<User?, Reply?> {
        if (!manager(call, "manage_users")) return null to fail("当前账号无权操作，请检查权限", 403)
        if (csrfFails(call)) return null to fail("页面已过期，请刷新后重试")
        val user = call.state.users.firstOrNull { it.active && it.id.toString() == call.param("target_id") } ?: return null to fail("用户不存在")
        return user to null
    }

    /** JSON {<one flag>: 0|1, target_id, csrf_token}. */
    fun setPermission(call: Call): Reply {
        val (user, refused) = target(call)
        if (user == null) return refused!!
        val key = flagKeys.singleOrNull { call.json.has(it) } ?: return fail("请选择一项权限")
        if (user.role == "super_admin" && key != "allow_notice") return fail("超级管理员始终拥有此权限")
        val on = call.param(key) == "1"
        when (key) {
            "show_vmi" -> user.modules = user.modules + ("vmi" to on)
            "show_hisense" -> user.modules = user.modules + ("srm" to on)
            else -> store(call).flags.getOrPut(user.id) { HashMap() }[key] = if (on) 1 else 0
        }
        return ok("权限已更新")
    }

    fun setRole(call: Call): Reply {
        val (user, refused) = target(call)
        if (user == null) return refused!!
        if (user.id == call.user!!.id) return fail("不能修改自己的角色")
        val role = call.param("role").takeIf { it in listOf("user", "admin", "super_admin") } ?: return fail("角色无效")
        user.role = role
        return ok("角色已更新")
    }

    fun deleteUser(call: Call): Reply {
        val (user, refused) = target(call)
        if (user == null) return refused!!
        if (user.id == call.user!!.id || user.role == "super_admin") return fail("不能删除此用户")
        user.active = false
        endSignIns(call, user, keepCurrent = false)
        return ok("用户已删除")
    }

    fun secrets(call: Call): Reply {
        if (!manager(call, "manage_secrets")) return fail("当前账号无权操作，请检查权限", 403)
        val rows = store(call).secrets.map { JSONObject().put("secret_key", it.getString("secret_key")).put("label", it.optString("label")).put("configured", it.optString("value").isNotEmpty()) }
        return Reply(200, JSONObject().put("success", true).put("csrf_token", call.session!!.csrf).put("data", JSONArray(rows)))
    }

    /** JSON {secret_key, value, csrf_token} from the page, or {action: save, secret_value} from the helper. */
    fun saveSecret(call: Call): Reply {
        if (!manager(call, "manage_secrets")) return fail("当前账号无权操作，请检查权限", 403)
        if (csrfFails(call)) return fail("页面已过期，请刷新后重试")
        val secret = store(call).secrets.firstOrNull { it.getString("secret_key") == call.param("secret_key") } ?: return fail("密钥项不存在")
        val value = call.param("value").ifEmpty { call.param("secret_value") }.trim()
        if (value.isEmpty() || value == "**********" || value.toByteArray().size > 4096) return fail("密钥值无效")
        secret.put("value", value)
        return ok("密钥已保存")
    }
}
