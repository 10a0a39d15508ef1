/*
 * Keeps one sign-in token in one file, and storageLock serializes every access to it. write
 * encrypts the token, writes the file atomically, and then calls read to prove the token decrypts
 * back. read returns null only when no file exists and throws IOException for every other failure.
 * On disk the file holds a 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
package com.galvelia.warehouse

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// The sign-in token is encrypted with a non-exportable Keystore AES-GCM key before it
// touches disk; the site and device are bound to it as associated data.
class SavedSignIn(context: Context) {
    /**
     * Kept in the no-backup directory, so the ciphertext is left out of backups.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    fun read(site: String, device: String): String? = synchronized(storageLock) {
        val bytes = try {
            file.readFully()
        } catch (missing: FileNotFoundException) {
            // The base file is present, so this is a read fault, not a missing sign-in.
            if (file.baseFile.exists()) throw IOException("暂时无法读取登录状态", missing)
            return null
        }
        // 12 IV + 16 tag + 77 token bytes = 105; any other length is rejected before decryption.
        if (bytes.size != ivSize + 16 + TOKEN_BYTES) throw IOException("登录凭证格式无效")
        try {
            val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey ?: throw IOException("登录凭证密钥不可用")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(authTagBits, bytes, 0, ivSize)
            )
            cipher.updateAAD(binding(site, device))
            // doFinal checks the tag, so a different site or device, or altered bytes, fails here
            // and becomes an IOException below.
            val token = String(cipher.doFinal(bytes, ivSize, bytes.size - ivSize), Charsets.UTF_8)
            if (!isSignInToken(token)) throw IOException("登录凭证格式无效")
            return token
        } catch (error: GeneralSecurityException) {
            throw IOException("暂时无法读取登录状态", error)
        }
    }

    /**
     * The read call inside this lock cannot deadlock, because JVM monitors are reentrant.
     */
    fun write(site: String, device: String, token: String) = synchronized(storageLock) {
        require(isSignInToken(token))
        // The key is created on the first write.
        val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey ?: createKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } catch (_: KeyPermanentlyInvalidatedException) {
            keyStore().deleteEntry(KEY_ALIAS)
            cipher.init(Cipher.ENCRYPT_MODE, createKey())
        }
        // Keystore picks the random IV itself, and the file layout assumes 12 bytes.
        check(cipher.iv.size == ivSize)
        cipher.updateAAD(binding(site, device))
        val encrypted = cipher.iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val output = file.startWrite()
        try {
            output.write(encrypted)
            file.finishWrite(output)
        } catch (writeError: IOException) {
            // failWrite discards the partial write, so the previous file stays intact.
            file.failWrite(output)
            throw writeError
        }
        // Re-read before reporting success so a Keystore or storage fault is reported
        // instead of silently losing the saved sign-in.
        if (read(site, device) != token) throw IOException("无法保存登录凭证")
    }

    fun clear() = synchronized(storageLock) {
        // Leaves the Keystore key in place for later writes.
        file.delete()
    }

    /**
     * The NUL separator keeps "ab"+"c" and "a"+"bc" distinct.
     */
    private fun binding(site: String, device: String): ByteArray =
        "$site\u0000$device".toByteArray(Charsets.UTF_8)

    /**
     * The AndroidKeyStore must be loaded before its entries can be used.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun createKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        // This gives a 256-bit GCM key without padding, whose material stays inside the Keystore.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    private companion object {
        /**
         * Renaming this or the alias orphans an existing saved sign-in.
         */
        const val FILE_NAME = "wms-sign-in-v1"
        const val KEY_ALIAS = "galvelia.wms.android.sign-in.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TOKEN_BYTES = 77
    }
}
