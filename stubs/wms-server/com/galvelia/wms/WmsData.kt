// Stand-in for the company's WMS site backend: in-memory data, seeded from seed.json.
package com.galvelia.wms

import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

internal class User(
    val id: Int,
    val loginName: String,
    var email: String,
    var password: PasswordHash,
    var userName: String,
    var phone: String,
    var region: String,
    var jobTitle: String,
    var role: String,
    var totpSecret: String,
    var emailTwoFactor: Boolean,
    val recoveryCodes: MutableList<String>,
    var modules: Map<String, Boolean>,
    var active: Boolean = true,
) {
    /** Methods offered at the second sign-in step; empty means a password alone signs in. */
    val twoFactorMethods: List<String>
        get() = listOfNotNull(
            "totp".takeIf { totpSecret.isNotBlank() },
            "email".takeIf { emailTwoFactor && email.isNotBlank() },
        ).let { methods -> if (methods.isNotEmpty() && recoveryCodes.isNotEmpty()) methods + "recovery" else methods }
}

internal class Warehouse(val id: Int, var code: String, var name: String) : MasterRecord()

internal class Product(val id: Int, var code: String, var name: String, var price: BigDecimal, var profitMargin: BigDecimal, val category: String) : MasterRecord()

/** kind is entry, exits, transfer or adjust. warehouseId is the source warehouse of a transfer. */
internal class Movement(
    val kind: String,
    val id: Int,
    val date: LocalDateTime,
    val productId: Int,
    val warehouseId: Int,
    val targetWarehouseId: Int,
    val deliveryType: String,
    val quantity: Long,
    val operatorId: Int,
    val note: String,
) {
    /** Stock is kept per quality: 不良品 when the delivery type says so, otherwise 良品. */
    val quality: String get() = if (deliveryType.contains("不良品")) "不良品" else "良品"
}

internal class AlertRule(val productId: Int, val warehouseId: Int, val quality: String, val min: Long, val max: Long, val enabled: Boolean)

/** An aftermarket record; images is the JSON array of {"name": …} it was saved with. Inactive ones are in the recycle bin. */
internal class AfterSale(
    val id: Int, var date: LocalDate, var amount: BigDecimal, var quantity: Long, val region: String, var note: String = "", var images: String = "[]",
    val creator: Int = 0, val createdAt: LocalDateTime = date.atTime(9, 0), var updatedAt: LocalDateTime = createdAt, var active: Boolean = true,
)

internal class Session(val id: String, val csrf: String) {
    /** Set once fully signed in. */
    var userId: Int? = null
    /** A password check waiting for the second factor. */
    var pendingUserId: Int? = null
    var pendingDeviceId: String = ""
    var pendingDeviceName: String = ""
    var emailCode: IssuedCode? = null
}

internal class IssuedCode(val code: String, val expires: Instant)

internal class DeviceToken(val selector: String, val validatorHash: ByteArray, val userId: Int, val deviceId: String, val expires: Instant)

internal class ResetToken(val userId: Int, val expires: Instant)

internal class Mail(val to: String, val text: String)

internal class PasswordHash(private val salt: ByteArray, private val hash: ByteArray) {
    fun matches(password: String) = MessageDigest.isEqual(hash, derive(password, salt))

    companion object {
        fun of(password: String): PasswordHash {
            val salt = ByteArray(16).also { WmsState.random.nextBytes(it) }
            return PasswordHash(salt, derive(password, salt))
        }

        private fun derive(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}

/** The seed as read from the data file. Dates are days before today plus a time of day. */
internal class WmsData(
    val users: List<User>,
    val warehouses: List<Warehouse>,
    val products: List<Product>,
    val movements: List<Movement>,
    val alertRules: List<AlertRule>,
    val afterSales: List<AfterSale>,
    /** The whole data file, for the parts of the site that read their own keys from it. */
    val seed: JSONObject,
) {
    companion object {
        fun load(file: File): WmsData {
            val seed = JSONObject(file.readText(Charsets.UTF_8))
            val today = LocalDate.now()
            fun dateOf(row: JSONObject): LocalDateTime =
                today.minusDays(row.getLong("days_ago")).atTime(LocalTime.parse(row.optString("time", "09:00")))
            fun movements(key: String, kind: String) = seed.optJSONArray(key).objects().map { row ->
                Movement(
                    kind = kind,
                    id = row.getInt("id"),
                    date = dateOf(row),
                    productId = row.getInt("product_id"),
                    warehouseId = if (kind == "transfer") row.getInt("source_warehouse_id") else row.getInt("warehouse_id"),
                    targetWarehouseId = if (kind == "transfer") row.getInt("target_warehouse_id") else 0,
                    deliveryType = row.getString("delivery_type"),
                    quantity = row.getLong("quantity"),
                    operatorId = row.optInt("operator_id"),
                    note = row.optString("note"),
                )
            }
            return WmsData(
                users = seed.getJSONArray("users").objects().map { row ->
                    val modules = row.optJSONObject("modules") ?: JSONObject()
                    User(
                        id = row.getInt("id"),
                        loginName = row.getString("login_name"),
                        email = row.optString("email"),
                        password = PasswordHash.of(row.getString("password")),
                        userName = row.optString("user_name"),
                        phone = row.optString("phone"),
                        region = row.optString("region"),
                        jobTitle = row.optString("job_title"),
                        role = row.optString("role", "user"),
                        totpSecret = row.optString("totp_secret"),
                        emailTwoFactor = row.optBoolean("email_two_factor"),
                        recoveryCodes = row.optJSONArray("recovery_codes").strings().toMutableList(),
                        modules = WmsState.MODULES.associateWith { modules.optBoolean(it) },
                    )
                },
                warehouses = seed.getJSONArray("warehouses").objects().map { Warehouse(it.getInt("id"), it.getString("code"), it.getString("name")) },
                products = seed.getJSONArray("products").objects().map {
                    Product(it.getInt("id"), it.getString("code"), it.getString("name"), BigDecimal(it.getString("price")), BigDecimal(it.getString("profit_margin")), it.optString("category"))
                },
                movements = movements("entries", "entry") + movements("exits", "exits") + movements("transfers", "transfer") + movements("adjustments", "adjust"),
                alertRules = seed.optJSONArray("alert_rules").objects().map {
                    AlertRule(it.getInt("product_id"), it.getInt("warehouse_id"), it.getString("delivery_type"), it.getLong("min_stock"), it.getLong("max_stock"), it.optBoolean("is_enabled", true))
                },
                afterSales = seed.optJSONArray("aftermarket").objects().map {
                    AfterSale(it.getInt("id"), today.minusDays(it.getLong("days_ago")), BigDecimal(it.getString("amount")), it.optLong("quantity"), it.optString("region"),
                        it.optString("note"), it.optJSONArray("images")?.toString() ?: "[]", it.optInt("created_by", 1), active = it.optBoolean("active", true))
                },
                seed = seed,
            )
        }
    }
}

/** Everything the site keeps between requests. A new instance is a reset. */
internal class WmsState(data: WmsData) {
    val users = data.users.toMutableList()
    val warehouses = data.warehouses.toMutableList()
    val products = data.products.toMutableList()
    val movements = data.movements.toMutableList()
    val alertRules = data.alertRules.toMutableList()
    val afterSales = data.afterSales.toMutableList()
    /** Aftermarket images uploaded since the start, by their stored name. */
    val aftermarketFiles = HashMap<String, Upload>()
    val seed = data.seed
    val master = WmsMaster.Store(this)
    val sessions = HashMap<String, Session>()
    val deviceTokens = HashMap<String, DeviceToken>()
    val registrationCodes = HashMap<String, IssuedCode>()
    val resetTokens = HashMap<String, ResetToken>()
    val outbox = ArrayList<Mail>()
    val tx = TxStore()
    val inventoryChecks = InventoryChecks()
    val account = AccountStore(data.seed)

    fun newSession(): Session {
        val session = Session(hex(16), hex(32))
        sessions[session.id] = session
        return session
    }

    fun sendMail(to: String, subject: String, body: String) {
        val text = "To: $to\nSubject: $subject\nDate: ${LocalDateTime.now().withNano(0)}\n\n$body\n"
        outbox += Mail(to, text)
        val file = File("target/wms-outbox.txt")
        file.parentFile?.mkdirs()
        file.appendText("$text----\n", Charsets.UTF_8)
    }

    companion object {
        const val SESSION_COOKIE = "PHPSESSID"
        val MODULES = listOf("manage_users", "manage_secrets", "vmi", "srm", "warehouse_owner_features")
        val random = SecureRandom()

        fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

        fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

        fun sessionCookie(id: String) = "$SESSION_COOKIE=$id; Path=/; Secure; HttpOnly; SameSite=Lax"

        fun expiredSessionCookie() = "$SESSION_COOKIE=deleted; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"
    }
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
