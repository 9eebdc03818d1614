/*
 * Holds one AES-256 key for the whole process and uses it to encrypt and decrypt strings. onCreate
 * loads the key from private preferences, or makes and saves a random one on the first start. It
 * must run before encrypt or decrypt, because reading the lateinit key earlier throws. decrypt
 * expects exactly what encrypt produces: Base64 of a fresh IV followed by the GCM cipher text and
 * its tag.
 */
package com.zentevik.android.parent

import android.app.Application
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class ApplicationClass : Application() {
    override fun onCreate() {
        super.onCreate()
        // The app's own AES key, made once and kept in its private preferences.
        val pref = getSharedPreferences("app_key", MODE_PRIVATE)
        val saved = pref.getString("aes", null)
        val bytes = if (saved != null) {
            Base64.decode(saved, Base64.NO_WRAP)
        } else {
            ByteArray(32).also {
                SecureRandom().nextBytes(it)
                pref.edit().putString("aes", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        }
        key = SecretKeySpec(bytes, "AES")
    }

    companion object {
        private const val IV_SIZE = 12
        private lateinit var key: SecretKeySpec

        /** AES-GCM of [text], as Base64 of the IV followed by the cipher text. */
        fun encrypt(text: String): String {
            // Each call gets a new random IV, so the same text never encrypts the same way twice.
            // GCM must not reuse an IV under one key.
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            // doFinal appends the 16-byte tag. Five bytes of text therefore give 12 + 5 + 16 = 33
            // bytes, which is 44 Base64 characters.
            return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
        }

        fun decrypt(text: String?): String {
            if (text == null) return ""
            val data = Base64.decode(text, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
            // The IV is read from the first 12 bytes and only the rest is decrypted. A changed
            // byte or a different key fails the tag check, and doFinal throws.
            return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE))
        }
    }
}
