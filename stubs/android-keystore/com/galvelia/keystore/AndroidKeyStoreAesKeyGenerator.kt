// Stand-in for Android's hardware-backed AndroidKeyStore provider (on a device): this one keeps keys in memory.
package com.galvelia.keystore

import android.security.keystore.KeyGenParameterSpec
import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The "AES" KeyGenerator of the AndroidKeyStore provider. As on Android it must be initialised
 * with a [KeyGenParameterSpec]; the generated key is a plain [SecretKeySpec] (so the JDK's own
 * AES/GCM cipher accepts it) stored under the spec's alias.
 */
class AndroidKeyStoreAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore AES keys need a KeyGenParameterSpec")
        if (keyBits(spec) !in setOf(128, 192, 256)) {
            throw InvalidAlgorithmParameterException("Unsupported AES key size: ${spec.keySize}")
        }
        this.spec = spec
        this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized with a KeyGenParameterSpec" }
        val material = ByteArray(keyBits(spec) / 8)
        (random ?: SecureRandom()).nextBytes(material)
        val key = SecretKeySpec(material, "AES")
        AndroidKeyStoreSpi.keys[spec.keystoreAlias] = key
        return key
    }

    // An unset size (-1) means 128 bits for AES, as on Android.
    private fun keyBits(spec: KeyGenParameterSpec): Int = if (spec.keySize == -1) 128 else spec.keySize
}
