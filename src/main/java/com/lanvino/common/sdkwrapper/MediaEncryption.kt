package com.lanvino.common.sdkwrapper

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts media the app keeps (recordings, received files) with the key set in the settings,
 * read anew on every use so that a changed key applies at once. Without a key the media is kept
 * as it is. AES-GCM with a key made from the setting by SHA-256; each result starts with its own
 * random 12-byte nonce.
 */
class MediaEncryption(private val key: () -> String) {

    /** True while a key is set. */
    val isEnabled: Boolean
        get() = key().isNotEmpty()

    /** [plain] encrypted, or [plain] itself when no key is set. */
    fun encrypt(plain: ByteArray): ByteArray {
        val secret = secretKey() ?: return plain
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, nonce))
        return nonce + cipher.doFinal(plain)
    }

    /**
     * The media [encrypt] gave, decrypted; [data] itself when no key is set. Throws
     * GeneralSecurityException when the data was changed or made with another key.
     */
    fun decrypt(data: ByteArray): ByteArray {
        val secret = secretKey() ?: return data
        if (data.size < NONCE_BYTES + TAG_BITS / 8) throw GeneralSecurityException("Too short to be encrypted media")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES))
        return cipher.doFinal(data, NONCE_BYTES, data.size - NONCE_BYTES)
    }

    private fun secretKey(): SecretKeySpec? {
        val value = key()
        if (value.isEmpty()) return null
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)), "AES")
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128
        private val random = SecureRandom()
    }
}
