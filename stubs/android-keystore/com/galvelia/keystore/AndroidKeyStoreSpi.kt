// Stand-in for Android's hardware-backed AndroidKeyStore provider (on a device): this one keeps keys in memory.
package com.galvelia.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

/**
 * The "AndroidKeyStore" KeyStore. Every instance reads the same map, so a key generated once is
 * found by each later `load(null)` in this JVM (per class loader). Only secret keys put there by
 * [AndroidKeyStoreAesKeyGenerator] are held; there are no certificates.
 */
class AndroidKeyStoreSpi : KeyStoreSpi() {
    // Like the device key store, there is nothing to read: the entries already live in `keys`.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    // Keys are only made by the KeyGenerator; the app never imports keys or saves the store.
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("AndroidKeyStore stand-in: key import is not supported")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("AndroidKeyStore stand-in: key import is not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("AndroidKeyStore stand-in: certificates are not supported")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore stand-in: the store cannot be saved")

    internal companion object {
        /** Alias to key, shared by every instance: the "device" key store. */
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
