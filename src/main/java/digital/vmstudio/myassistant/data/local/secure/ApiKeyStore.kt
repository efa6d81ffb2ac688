/*
 * Keeps one API key encrypted in private shared preferences, using an AES-GCM key held in the
 * Android Keystore, alongside two boolean feature flags. save encrypts with a fresh cipher and
 * stores the IV plus ciphertext as one Base64 string, and read splits that string apart and
 * decrypts it with the same alias key. Both go through getOrCreateKey, so whichever runs first
 * creates the key. The flags share the preferences file but are stored unencrypted.
 */
package digital.vmstudio.myassistant.data.local.secure

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ApiKeyStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(apiKey: String) {
        require(apiKey.isNotBlank()) { "API key cannot be empty." }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed, and the key requires randomized encryption, so each init gets a new
            // IV and saving the same key twice gives different output.
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        val encrypted = cipher.doFinal(apiKey.toByteArray(Charsets.UTF_8))
        // Stored layout: IV followed by the GCM ciphertext
        val packed = cipher.iv + encrypted
        preferences.edit().putString(KEY_CIPHERTEXT, Base64.encodeToString(packed, Base64.NO_WRAP)).apply()
    }

    /**
     * Any exception, such as bad Base64, a replaced keystore key or a failed tag check, becomes
     * null, the same as having no stored key.
     */
    fun read(): String? = runCatching {
        val encoded = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        val packed = Base64.decode(encoded, Base64.NO_WRAP)
        // A blob no longer than the IV has no ciphertext left to decrypt.
        if (packed.size <= GCM_IV_BYTES) return null
        val iv = packed.copyOfRange(0, GCM_IV_BYTES)
        val encrypted = packed.copyOfRange(GCM_IV_BYTES, packed.size)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }.getOrNull()

    fun clear() {
        // Only the ciphertext is removed; the keystore key and both flags remain.
        preferences.edit().remove(KEY_CIPHERTEXT).apply()
    }

    fun isXBrainBridgeEnabled(): Boolean = preferences.getBoolean(KEY_XBRAIN_ENABLED, false)

    fun setXBrainBridgeEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_XBRAIN_ENABLED, enabled).apply()
    }

    fun isVoiceCompanionEnabled(): Boolean = preferences.getBoolean(KEY_VOICE_COMPANION_ENABLED, false)

    fun setVoiceCompanionEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_VOICE_COMPANION_ENABLED, enabled).apply()
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) must run before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // This runs only when no key exists under KEY_ALIAS, and the key allows only GCM with no
        // padding, which matches TRANSFORMATION.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(spec)
        }.generateKey()
    }

    companion object {
        private const val PREFS_NAME = "assistant_secure_settings"
        private const val KEY_CIPHERTEXT = "omniroute_api_key_ciphertext"
        private const val KEY_XBRAIN_ENABLED = "xbrain_bridge_enabled"
        private const val KEY_VOICE_COMPANION_ENABLED = "voice_companion_enabled"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "my_ai_assistant_omniroute_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
    }
}
