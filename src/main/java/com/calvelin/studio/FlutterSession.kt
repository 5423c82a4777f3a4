/*
 * Encrypts string values with an AES key held in the Android KeyStore in GCM mode and keeps them
 * in a private preferences file as base64 IV, a colon, then base64 ciphertext. key() runs on every
 * get and set, creating the key under a fixed alias on first use, and get reverses exactly the
 * format that set writes.
 */
package com.calvelin.studio

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Stores values in SharedPreferences, encrypted with an Android KeyStore AES-GCM key. */
class FlutterSession(context: Context) {
    private val prefs = context.getSharedPreferences("koue_private", Context.MODE_PRIVATE)

    /**
     * Returns the stored key if the alias exists; otherwise generates one in the KeyStore that
     * later calls reuse.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias("koue_session")) return store.getKey("koue_session", null) as SecretKey

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "koue_session",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun get(name: String): String? =
        runCatching {
            // The return leaves get itself with null when the name is absent, and runCatching
            // turns every other failure into null too: no colon, bad base64, or a tag that fails
            // to verify.
            val payload = prefs.getString(name, null) ?: return null
            val fields = payload.split(":", limit = 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM tag length in bits; fields[0] is the IV that set stored before the
            // colon.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(fields[0], Base64.NO_WRAP)))
            String(cipher.doFinal(Base64.decode(fields[1], Base64.NO_WRAP)))
        }.getOrNull()

    fun set(name: String, value: String?) {
        if (value == null) {
            // A null value deletes the entry, so a later get returns null.
            prefs.edit().remove(name).commit()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh one for each value, and that IV must be
        // saved next to the ciphertext for get to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        prefs.edit().putString(
            name,
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        ).commit()
    }
}
