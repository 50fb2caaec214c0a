package com.lanvino.common.controller.settings.core.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.lanvino.common.util.Log
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts texts kept at rest (chat room passwords) with AES-GCM under a key made on the device
 * the first time it is needed and kept in the application's private preferences. The encrypted
 * form is Base64 of a random 12-byte nonce followed by the ciphertext and its tag.
 *
 * Settings calls [init] with the application context when it is made; before that, or when a
 * text cannot be decrypted (wrong key, altered), encrypt and decrypt give null.
 */
object SettingsStringEncoder {
    private const val TAG = "SettingsStringEncoder"
    private const val PREFERENCES_NAME = "settings_encoder"
    private const val KEY_NAME = "key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile
    private var preferences: SharedPreferences? = null

    @Volatile
    private var key: SecretKey? = null

    private val random = SecureRandom()

    @JvmStatic
    fun init(context: Context) {
        if (preferences == null) {
            preferences = context.applicationContext.let { it ?: context }
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        }
    }

    @JvmStatic
    fun encrypt(plain: String): String? {
        val secretKey = getKey() ?: return null
        return try {
            val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, nonce))
            val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(nonce + sealed, Base64.NO_WRAP)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "encrypt failed", e)
            null
        }
    }

    @JvmStatic
    fun decrypt(encrypted: String): String? {
        val secretKey = getKey() ?: return null
        return try {
            val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
            if (bytes.size <= NONCE_BYTES) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
            String(cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "decrypt failed", e)
            null
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "not an encrypted text", e)
            null
        }
    }

    @Synchronized
    private fun getKey(): SecretKey? {
        key?.let { return it }
        val prefs = preferences ?: run {
            Log.e(TAG, "used before Settings was made")
            return null
        }
        val stored = prefs.getString(KEY_NAME, null)
        val made = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        } else {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(256, random)
            generator.generateKey().also {
                prefs.edit().putString(KEY_NAME, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
        }
        key = made
        return made
    }
}
