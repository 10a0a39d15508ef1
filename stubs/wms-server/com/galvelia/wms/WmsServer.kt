// Stand-in for the company's WMS site backend: HTTPS server, routing, sessions and outbox.
package com.galvelia.wms

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The site lives under /vuexy/. Every reply is a JSON object. Paths other than the sign-in ones
 * need a signed-in session and answer 401 without one.
 */
object WmsServer {
    private const val BASE = "/vuexy/"
    private var server: HttpsServer? = null
    private val lock = Any()
    private lateinit var state: WmsState

    private val routes: Map<String, Route> = listOf(
        Route("login/authentication_login.php", "POST", false, WmsSignIn::login),
        Route("login/two_factor_action.php", "GET", false, WmsSignIn::challenge),
        Route("login/two_factor_action.php", "POST", false, WmsSignIn::challengeAction),
        Route("login/android_session.php", "POST", false, WmsSignIn::androidSession),
        Route("login/logout.php", "GET", false, WmsSignIn::logout),
        Route("login/send_email_code.php", "POST", false, WmsSignIn::sendEmailCode),
        Route("login/register_action.php", "POST", false, WmsSignIn::register),
        Route("login/forgot_password.php", "POST", false, WmsSignIn::forgotPassword),
        Route("login/reset_password_handler.php", "POST", false, WmsSignIn::resetPassword),
        Route("functions/android_modules.php", "GET", true, WmsSignIn::modules),
        Route("settings/user/get_current_user.php", "GET", true, WmsSignIn::currentUser),
        Route("dashboards/member_home.php", "GET", true, WmsStock::memberHome),
        Route("dashboards/report.php", "GET", true, WmsStock::businessReport),
        Route("inventory/data.php", "POST", true, WmsStock::inventory),
        Route("entry/data.php", "POST", true) { call -> WmsStock.movements(call, "entry") },
        Route("exits/data.php", "POST", true) { call -> WmsStock.movements(call, "exits") },
        Route("transfer/data.php", "POST", true) { call -> WmsStock.movements(call, "transfer") },
        Route("vmi/get_stock_records.php", "POST", true, WmsSupply::stock),
        Route("vmi/get_stock_order.php", "POST", true, WmsSupply::orders),
        Route("vmi/get_forecast_t2.php", "POST", true, WmsSupply::forecast),
        Route("vmi/get_stock_flow.php", "POST", true, WmsSupply::flow),
        Route("vmi/get_recon_filters.php", "POST", true, WmsSupply::reconFilters),
        Route("vmi/get_recon.php", "GET", true, WmsSupply::recon),
        Route("hisense/get_purchase_schedule.php", "GET", true, WmsSupply::schedule),
        Route("hisense/get_delivery.php", "GET", true, WmsSupply::delivery),
        Route("hisense/get_reconciliation.php", "GET", true, WmsSupply::reconciliation),
        Route("functions/warehouse_product_feed.php", "GET", true, WmsTransactions::feed),
        *listOf("entry", "exits", "transfer").flatMap { f ->
            listOf(
                Route("$f/get_stock_$f.php", "GET", true) { call -> WmsTransactions.get(call, f) },
                Route("$f/add_stock_$f.php", "POST", true) { call -> WmsTransactions.add(call, f) },
                Route("$f/update_stock_$f.php", "POST", true) { call -> WmsTransactions.update(call, f) },
                Route("$f/delete_stock_$f.php", "POST", true) { call -> WmsTransactions.delete(call, f) },
                Route("$f/uploads_image.php", "POST", true, WmsTransactions::upload),
                Route("$f/attachment.php", "GET", true, WmsTransactions::attachment),
            )
        }.toTypedArray(),
        Route("inventory/analysis.php", "GET", true, WmsInventory::analysis),
        Route("inventory/stock_age.php", "GET", true, WmsInventory::stockAge),
        Route("inventory/update_inventory.php", "POST", true, WmsInventory::updateInventory),
        Route("inventory_records/data.php", "POST", true, WmsInventory::ledger),
        Route("inventory_reconciliation/data.php", "GET", true, WmsInventory::reconciliation),
        Route("alerts/data.php", "GET", true, WmsInventory::alerts),
        Route("alerts/alerts.php", "POST", true, WmsInventory::saveAlert),
        Route("alerts/alerts_edit.php", "POST", true, WmsInventory::saveAlert),
        Route("inventory_checks/data.php", "POST", true, WmsInventory::comparison),
        Route("inventory_checks/preview.php", "POST", true, WmsInventory::preview),
        Route("inventory_checks/import.php", "POST", true, WmsInventory::import),
        Route("inventory_checks/register.php", "POST", true, WmsInventory::register),
        Route("products/data.php", "GET", true, WmsMaster::products),
        Route("products/get_product.php", "GET", true, WmsMaster::getProduct),
        Route("products/save_product.php", "POST", true, WmsMaster::saveProduct),
        Route("products/delete_product.php", "POST", true, WmsMaster::deleteProduct),
        Route("products/native_product_image.php", "GET", true, WmsMaster::productImage),
        Route("warehouses/data.php", "GET", true, WmsMaster::warehouses),
        Route("warehouses/get_warehouse.php", "GET", true, WmsMaster::getWarehouse),
        Route("warehouses/save_warehouse.php", "POST", true, WmsMaster::saveWarehouse),
        Route("warehouses/delete_warehouse.php", "POST", true, WmsMaster::deleteWarehouse),
        Route("settings/product_warehouse.php", "GET", true) { call -> WmsMaster.settings(call, false) },
        Route("settings/product_warehouse.php", "POST", true) { call -> WmsMaster.saveSettings(call, false) },
        Route("settings/warehouse_members.php", "GET", true) { call -> WmsMaster.settings(call, true) },
        Route("settings/warehouse_members.php", "POST", true) { call -> WmsMaster.saveSettings(call, true) },
        Route("project/data.php", "GET", true, WmsMaster::tasks),
        Route("project/add_tasks.php", "POST", true) { call -> WmsMaster.saveTask(call, false) },
        Route("project/projects_edit_data.php", "GET", true, WmsMaster::getTask),
        Route("project/projects_edit_data.php", "POST", true) { call -> WmsMaster.saveTask(call, true) },
        Route("project/get_stage.php", "GET", true, WmsMaster::stage),
        Route("project/get_project_task.php", "GET", true, WmsMaster::taskViews),
        Route("project/projects_views_data.php", "GET", true, WmsMaster::getView),
        Route("project/projects_views_save.php", "POST", true, WmsMaster::saveView),
        Route("project/projects_views_delete.php", "POST", true, WmsMaster::deleteView),
        Route("project/native_attachment.php", "GET", true, WmsMaster::attachment),
        Route("statistics/get_years.php", "GET", true, WmsReports::salesYears),
        Route("statistics/data.php", "POST", true, WmsReports::salesData),
        Route("statistics/analysis_data.php", "POST", true, WmsReports::salesAnalysis),
        Route("statistics/chart_data.php", "POST", true, WmsReports::salesChart),
        Route("functions/wx_get_report_data.php", "POST", true, WmsReports::salesComparison),
        Route("aftermarket/get_user_info.php", "GET", true, WmsReports::userInfo),
        Route("aftermarket/uploads_image.php", "POST", true, WmsReports::uploadImage),
        Route("aftermarket/attachment.php", "GET", true, WmsReports::attachment),
        Route("aftermarket/register_aftermarket.php", "POST", true, WmsReports::register),
        Route("aftermarket/update_aftermarket.php", "POST", true, WmsReports::update),
        Route("aftermarket/get_aftermarket.php", "GET", true, WmsReports::view),
        Route("aftermarket/data.php", "GET", true, WmsReports::list),
        Route("aftermarket/statistics_data.php", "GET", true, WmsReports::statistics),
        Route("settings/user/update_user.php", "POST", true, WmsAccount::updateProfile),
        Route("settings/user/upload_avatar.php", "POST", true, WmsAccount::uploadAvatar),
        Route("settings/user/reset_avatar.php", "POST", true, WmsAccount::resetAvatar),
        Route("settings/user/avatar.php", "GET", true, WmsAccount::avatar),
        Route("settings/user/cancel_account.php", "POST", true, WmsAccount::cancelAccount),
        Route("settings/password.php", "POST", true, WmsAccount::changePassword),
        Route("settings/user/change_password.php", "POST", true, WmsAccount::changePassword),
        Route("settings/two_factor/api.php", "GET", true, WmsAccount::twoFactorState),
        Route("settings/two_factor/api.php", "POST", true, WmsAccount::twoFactorAction),
        Route("settings/device.php", "GET", true, WmsAccount::devices),
        Route("settings/theme/api.php", "GET", true, WmsAccount::theme),
        Route("settings/theme/api.php", "POST", true, WmsAccount::saveTheme),
        Route("dashboards/get_notifications.php", "GET", true, WmsAccount::notifications),
        Route("dashboards/dismiss_notification.php", "POST", true, WmsAccount::dismissNotification),
        Route("email/native_config.php", "GET", true, WmsAccount::mailConfig),
        Route("email/save_email_config.php", "POST", true, WmsAccount::saveMailConfig),
        Route("email/getEmailFilterList.php", "GET", true, WmsAccount::filterList),
        Route("email/getEmailFilterConfig.php", "POST", true, WmsAccount::filterDetail),
        Route("email/save_email_filter.php", "POST", true, WmsAccount::saveFilter),
        Route("email/delete_email_filter.php", "POST", true, WmsAccount::deleteFilter),
        Route("email/native_messages.php", "GET", true, WmsAccount::messages),
        Route("email/native_message.php", "GET", true, WmsAccount::attachment),
        Route("email/excel_analysis.php", "POST", true, WmsAccount::excelAnalysis),
        Route("settings/user_permissions/get_users.php", "GET", true, WmsAccount::users),
        Route("settings/user_permissions/set_user_perm.php", "POST", true, WmsAccount::setPermission),
        Route("settings/user_permissions/set_user_role.php", "POST", true, WmsAccount::setRole),
        Route("settings/user_permissions/delete_user.php", "POST", true, WmsAccount::deleteUser),
        Route("settings/secrets/api.php", "GET", true, WmsAccount::secrets),
        Route("settings/secrets/api.php", "POST", true, WmsAccount::saveSecret),
    ).associateBy { "${it.method} ${it.path}" }

    /** Starts the server once per JVM; later calls do nothing. */
    @JvmStatic
    fun start() {
        synchronized(lock) {
            if (server != null) return
            state = WmsState(WmsData.load(seedFile()))
            val keyStorePath = System.getProperty("wms.keystore", "target/https/server.p12")
            val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
            https.httpsConfigurator = HttpsConfigurator(sslContext(keyStorePath))
            https.createContext("/") { exchange -> handle(exchange) }
            https.executor = Executors.newFixedThreadPool(8) { task -> Thread(task, "wms-server").apply { isDaemon = true } }
            // The dispatcher thread takes its daemon flag from the thread that starts it, so a
            // daemon starter keeps the server from holding the JVM open after tests finish.
            val starter = Thread { https.start() }.apply { isDaemon = true }
            starter.start()
            starter.join()
            server = https
        }
    }

    /** Reloads the seed and drops sessions, device tokens, codes and mail. */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            state = WmsState(WmsData.load(seedFile()))
        }
    }

    /** Mails sent to this address, oldest first, each the full text. */
    @JvmStatic
    fun outbox(to: String): List<String> = synchronized(lock) {
        ArrayList(state.outbox.filter { it.to.equals(to.trim(), true) }.map { it.text })
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("WMS stand-in listening on https://localhost/vuexy/")
        Thread.currentThread().join()
    }

    private fun seedFile() = File(System.getProperty("wms.seed", "stubs/wms-server/seed.json"))

    private fun sslContext(path: String): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(path).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = readCall(exchange)
            synchronized(lock) { dispatch(call) }
        } catch (bad: JSONException) {
            Reply(400, failure("请求数据格式有误"))
        } catch (bad: IllegalArgumentException) {
            Reply(400, failure(bad.message ?: "请求参数有误"))
        } catch (broken: Exception) {
            broken.printStackTrace()
            Reply(500, failure("服务器内部错误"))
        }
        val bytes = reply.bytes ?: reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        reply.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(call: Call): Reply {
        val path = call.path
        val route = routes["${call.method} $path"]
            ?: return if (routes.values.any { it.path == path }) Reply(405, failure("请求方法不受支持"))
            else Reply(404, failure("站点上的功能接口不存在"))
        call.state = state
        call.session = call.cookie(WmsState.SESSION_COOKIE)?.let { state.sessions[it] }
        if (route.signedIn && call.user == null) return Reply(401, failure("登录已过期，请重新登录"))
        return route.handler(call)
    }

    private fun readCall(exchange: HttpExchange): Call {
        val rawPath = exchange.requestURI.rawPath.orEmpty()
        // Paths outside the site base keep their leading slash, so no route matches them.
        val path = if (rawPath.startsWith(BASE)) rawPath.removePrefix(BASE) else rawPath
        val query = parseForm(exchange.requestURI.rawQuery.orEmpty())
        val raw = exchange.requestBody.use { it.readBytes() }
        val body = raw.toString(Charsets.UTF_8)
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val type = contentType.lowercase()
        val json = if (type.startsWith("application/json")) JSONObject(body.ifBlank { "{}" }) else JSONObject()
        val parts = if (type.startsWith("multipart/form-data")) parseMultipart(raw, contentType.substringAfter("boundary=").trim('"')) else emptyList()
        val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(body)
        else parts.filter { it.filename == null }.associate { it.name to it.bytes.toString(Charsets.UTF_8) }
        val cookies = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
            .toMap()
        val site = "https://${exchange.requestHeaders.getFirst("Host") ?: "localhost"}$BASE"
        return Call(exchange.requestMethod.uppercase(), path, site, query, form, json, cookies, parts.filter { it.filename != null })
    }

    /** The parts of a multipart/form-data body, fields and files alike. */
    private fun parseMultipart(body: ByteArray, boundary: String): List<Upload> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val head = part.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
            fun attribute(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            val content = part.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Upload(attribute("name") ?: return@mapNotNull null, attribute("filename"), type ?: "application/octet-stream", content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    internal fun failure(message: String): JSONObject = JSONObject().put("success", false).put("message", message)
}

internal class Route(val path: String, val method: String, val signedIn: Boolean, val handler: (Call) -> Reply)

internal class Reply(
    val status: Int,
    val body: JSONObject,
    val cookies: List<String> = emptyList(),
    /** A file's bytes sent instead of the JSON body. */
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
)

/** A part of a multipart body; a file when it has a file name. */
internal class Upload(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

/** One request: its fields come from the JSON body, the form body or the query string, in that order. */
internal class Call(
    val method: String,
    val path: String,
    val site: String,
    private val query: Map<String, String>,
    private val form: Map<String, String>,
    val json: JSONObject,
    private val cookies: Map<String, String>,
    /** Uploaded files, in the order sent. */
    val files: List<Upload> = emptyList(),
) {
    lateinit var state: WmsState
    var session: Session? = null
    val user: User? get() = session?.userId?.let { id -> state.users.firstOrNull { it.id == id && it.active } }

    fun cookie(name: String): String? = cookies[name]

    fun param(name: String): String = when {
        json.has(name) && !json.isNull(name) -> json.optString(name)
        name in form -> form.getValue(name)
        else -> query[name].orEmpty()
    }
}
