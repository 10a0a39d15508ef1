// Stand-in for Android's hardware-backed AndroidKeyStore provider (on a device): this one keeps keys in memory.
package com.galvelia.keystore

import java.security.Provider
import java.security.Security

/**
 * Serves `KeyStore.getInstance("AndroidKeyStore")` and
 * `KeyGenerator.getInstance("AES", "AndroidKeyStore")`, the two services the app asks for.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AndroidKeyStoreAesKeyGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the provider; calling it again is a no-op. A provider left by another class
         * loader (an earlier Robolectric sandbox) is replaced, so its KeyGenParameterSpec class
         * matches the one the app uses.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing is AndroidKeyStoreProvider) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
