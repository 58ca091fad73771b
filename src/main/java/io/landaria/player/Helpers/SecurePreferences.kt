/*
 * Stores strings in the private SharedPreferences file VkPref with names and values both encrypted
 * by AES, under a key that SHA-256 derives from the string given to initCiphers. Names go through
 * keyCipher in ECB mode, and values go through the CBC cipher pair and are then Base64-encoded.
 * The constructor creates and initialises all three ciphers before any get or put can run.
 * Failures inside doFinal are wrapped as SecurePreferencesException; getString and putString
 * answer such a failure by deleting the entry.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecurePreferences(context: Context) {
    /**
     * Unchecked wrapper, so getString and putString can catch cipher and encoding errors as one
     * type.
     */
    class SecurePreferencesException(e: Throwable) : RuntimeException(e)

    private val prefs: SharedPreferences
    private val encryptCipher: Cipher
    private val decryptCipher: Cipher
    private val keyCipher: Cipher
    private val encryptionEnabled: Boolean

    private fun putEncryptedString(key: String, value: String) {
        val secureValueEncoded = encrypt(value, encryptCipher)
        // apply() writes to disk asynchronously, but getString sees the new value at once.
        prefs.edit().putString(key, secureValueEncoded).apply()
    }

    private fun decryptValue(securedEncodedValue: String?): String? = decrypt(securedEncodedValue, decryptCipher)

    private fun removeValue(key: String) {
        prefs.edit().remove(key).apply()
    }

    // Keys are encrypted without an IV, so the same key always maps to the same stored name
    private fun encryptKey(key: String): String = if (encryptionEnabled) encrypt(key, keyCipher) else key

    fun getString(key: String): String? {
        val secureKey = encryptKey(key)
        // Checking contains first means a missing key returns null without touching the ciphers.
        if (prefs.contains(secureKey)) {
            val securedEncodedValue: String? = prefs.getString(secureKey, null)
            return try {
                decryptValue(securedEncodedValue)
            } catch (e: SecurePreferencesException) {
                AppLogger.logException(e)
                // An entry that fails to decrypt, for example through a padding error, is deleted,
                // so later reads return null at once.
                removeValue(secureKey)
                null
            }
        }
        return null
    }

    protected fun decrypt(securedEncodedValue: String?, reader: Cipher): String? {
        // NO_WRAP matches encrypt, which stores Base64 without line breaks.
        val securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP)
        val value: ByteArray? = Crypto.doFinal(reader, securedValue)
        return if (value != null) {
            try {
                String(value, Charset.defaultCharset())
            } catch (e: UnsupportedEncodingException) {
                throw SecurePreferencesException(e)
            }
        } else null
    }

    fun putString(key: String, value: String?) {
        val secureKey = encryptKey(key)
        // A null value deletes the entry instead of storing anything, so getString then returns
        // null.
        if (value == null) {
            removeValue(secureKey)
        } else {
            try {
                putEncryptedString(secureKey, value)
            } catch (e: SecurePreferencesException) {
                // If encryption fails the old entry is removed, so a later getString returns null
                // instead of the stale value.
                removeValue(secureKey)
            }

        }
    }

    protected fun encrypt(value: String, writer: Cipher): String {
        val secureValue: ByteArray?
        try {
            // PKCS5 padding rounds the output up to whole 16-byte blocks: a 5-byte UTF-8 value
            // gives 16 bytes, which Base64 turns into 24 characters, and a 16-byte value gives 32
            // bytes.
            secureValue = Crypto.doFinal(writer, value.toByteArray(Charset.forName(charsetName)))
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }

        // Base64 keeps the raw cipher bytes intact as a preference string
        return Base64.encodeToString(secureValue, Base64.NO_WRAP)
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    protected fun initCiphers(secureKey: String) {
        // The CBC encrypt and decrypt ciphers must share the same key and IV, or decrypting a
        // stored value fails.
        val ivSpec = Crypto.createIv("fldsjfodasjifudslfjdsaofshaufihadsf", encryptCipher)
        val secretKey = Crypto.createKey(secureKey)
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        // keyCipher gets no IV because ECB takes none.
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey)
    }

    fun remove(key: String) {
        removeValue(encryptKey(key))
    }

    companion object Crypto {
        private val transformation = "AES/CBC/PKCS5Padding"
        private val keyTransformation = "AES/ECB/PKCS5Padding"
        private val hashAlgorithm = "SHA-256"
        private val charsetName = "UTF-8"

        /**
         * Any exception from Cipher.doFinal, including a padding error on corrupted input, is
         * rethrown as SecurePreferencesException.
         */
        private fun doFinal(c: Cipher, bytes: ByteArray): ByteArray? {
            try {
                return c.doFinal(bytes)
            } catch (e: Exception) {
                throw SecurePreferencesException(e)
            }

        }

        fun createIv(fixedIv: String, cipher: Cipher): IvParameterSpec {
            // For AES the block size is 16, so only the first 16 UTF-8 bytes of fixedIv are used,
            // and a shorter string makes arraycopy throw.
            val iv = ByteArray(cipher.blockSize)
            System.arraycopy(fixedIv.toByteArray(Charsets.UTF_8), 0, iv, 0, cipher.blockSize)
            return IvParameterSpec(iv)
        }

        @Throws(NoSuchAlgorithmException::class)
        protected fun sha256(key: String): ByteArray {
            val digester = MessageDigest.getInstance(hashAlgorithm)
            digester.reset()
            return digester.digest(key.toByteArray(Charsets.UTF_8))
        }

        @Throws(NoSuchAlgorithmException::class)
        fun createKey(key: String): SecretKeySpec {
            // SHA-256 always yields 32 bytes, so a passphrase of any length becomes a 256-bit AES
            // key.
            return SecretKeySpec(sha256(key), transformation)
        }
    }

    init {
        try {
            // Two CBC instances are kept because one Cipher object holds a single mode; keyCipher
            // is separate because it uses ECB.
            encryptCipher = Cipher.getInstance(Crypto.transformation)
            decryptCipher = Cipher.getInstance(Crypto.transformation)
            keyCipher = Cipher.getInstance(Crypto.keyTransformation)
            // The ciphers are unusable until this runs, so it must come before any encryptKey,
            // getString or putString call.
            initCiphers("secret")
            prefs = context.getSharedPreferences("VkPref", Context.MODE_PRIVATE)
            encryptionEnabled = true
        } catch (e: GeneralSecurityException) {
            // Construction either fully succeeds or throws, so no half-initialised instance can be
            // used.
            throw SecurePreferencesException(e)
        } catch (e: UnsupportedEncodingException) {
            throw SecurePreferencesException(e)
        }

    }
}
