package com.galvelia.warehouse

import com.galvelia.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The host's part for tests: the key-store stand-in, and the backend stand-in loaded through the
 * system class loader so that one server outlives Robolectric's sandboxes.
 */
object Backend {
    const val SITE = "https://localhost/vuexy/"
    private val server get() = ClassLoader.getSystemClassLoader().loadClass("com.galvelia.wms.WmsServer")

    /** Starts the stand-in once, gives it its seeded data back, and installs the key store. */
    fun fresh() {
        AndroidKeyStoreProvider.install()
        server.getMethod("start").invoke(null)
        server.getMethod("reset").invoke(null)
    }

    /** The mails the stand-in sent to [to], oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun outbox(to: String): List<String> = server.getMethod("outbox", String::class.java).invoke(null, to) as List<String>

    /** The newest six-digit code in [to]'s mail. */
    fun mailedCode(to: String): String = Regex("\\b\\d{6}\\b").findAll(outbox(to).last()).last().value

    /** RFC 6238 time-based code (HMAC-SHA1, 30 s, 6 digits) for a base32 secret. */
    fun totp(secret: String, at: Long = System.currentTimeMillis()): String {
        val bits = secret.uppercase().filter { it in 'A'..'Z' || it in '2'..'7' }
            .map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val counter = java.nio.ByteBuffer.allocate(8).putLong(at / 30_000).array()
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(counter)
        val offset = hash.last().toInt() and 0x0f
        val value = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
        return (value % 1_000_000).toString().padStart(6, '0')
    }
}

/** What the signed-in app reads from the stand-in, fetched the way its screens do. */
fun <T> site(read: suspend Api.() -> T): T =
    runBlocking { Api(RuntimeEnvironment.getApplication()).apply { restoreSession() }.read() }
