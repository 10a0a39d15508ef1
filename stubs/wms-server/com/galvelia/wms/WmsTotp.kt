// Stand-in for the company's WMS site backend: time-based one-time codes (RFC 6238, HmacSHA1).
package com.galvelia.wms

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object WmsTotp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val STEP_SECONDS = 30L

    /** True when code is the six-digit code of this step or of the step before or after it. */
    fun verify(secret: String, code: String, now: Instant = Instant.now()): Boolean {
        if (!code.matches(Regex("[0-9]{6}"))) return false
        val key = decodeBase32(secret)
        val step = now.epochSecond / STEP_SECONDS
        return (-1L..1L).any { offset ->
            MessageDigest.isEqual(code(key, step + offset).toByteArray(), code.toByteArray())
        }
    }

    fun code(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        return "%06d".format(binary % 1_000_000)
    }

    fun decodeBase32(text: String): ByteArray {
        val output = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (char in text.uppercase()) {
            if (char == '=' || char == ' ') continue
            val value = ALPHABET.indexOf(char)
            require(value >= 0) { "TOTP 密钥格式有误" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                output.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return output.toByteArray()
    }
}
