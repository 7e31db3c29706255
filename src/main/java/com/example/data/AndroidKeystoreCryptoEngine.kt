/*
 * Encrypts and decrypts byte payloads with AES-256-GCM under a key created in and held by the
 * Android Keystore. The key is looked up by alias on every call and created on first use, so
 * isAvailable, encrypt and decrypt all share it. encrypt prefixes the ciphertext with a one-byte
 * IV length and the IV, and decrypt parses that same layout back. Any failure yields null or false
 * instead of an exception.
 */
package com.example.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * An AndroidKeystoreCryptoEngine providing AES/GCM encryption of payloads.
 * Stores the cipher IV alongside the ciphertext.
 * The secret key is generated in and kept by the Android Keystore.
 */
class AndroidKeystoreCryptoEngine(private val keyAlias: String = DEFAULT_KEY_ALIAS) : PayloadCryptoEngine {

    companion object {
        const val DEFAULT_KEY_ALIAS = "tivikeys_master_aes_gcm_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH_BITS = 128
    }

    /**
     * Reading this property creates the key as a side effect if it does not exist yet.
     */
    override val isAvailable: Boolean
        get() = try {
            getOrCreateSecretKey() != null
        } catch (e: Throwable) {
            false
        }

    override fun encrypt(plaintext: ByteArray): ByteArray? {
        val secretKey = getOrCreateSecretKey() ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // The IV is read from the cipher after init because the key requires randomized
            // encryption, so the cipher picks a fresh random IV each time.
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(plaintext)

            // Binary wrapper format: [1 byte IV Length] + [IV bytes] + [Ciphertext]
            val combined = ByteArray(1 + iv.size + ciphertext.size)
            // Worked example: a 12-byte IV and 20 bytes of plaintext give 36 bytes of ciphertext
            // (the data plus a 16-byte GCM tag), so 1 + 12 + 36 = 49 bytes in total. The IV length
            // must fit in one byte.
            combined[0] = iv.size.toByte()
            System.arraycopy(iv, 0, combined, 1, iv.size)
            System.arraycopy(ciphertext, 0, combined, 1 + iv.size, ciphertext.size)
            combined
        } catch (e: Throwable) {
            null
        }
    }

    override fun decrypt(ciphertextPayload: ByteArray): ByteArray? {
        if (ciphertextPayload.size < 2) return null
        val secretKey = getOrCreateSecretKey() ?: return null
        return try {
            // Masking with 0xFF reads the length byte as unsigned, so 0x0C gives 12 and 0x80 gives
            // 128 rather than -128.
            val ivLength = ciphertextPayload[0].toInt() and 0xFF
            // At least one byte must follow the IV. Truncated or tampered data that passes this
            // check still fails GCM tag verification in doFinal and ends as null.
            if (ivLength <= 0 || (ciphertextPayload.size <= ivLength + 1)) return null

            val iv = ciphertextPayload.copyOfRange(1, 1 + ivLength)
            val ciphertext = ciphertextPayload.copyOfRange(1 + ivLength, ciphertextPayload.size)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            cipher.doFinal(ciphertext)
        } catch (e: Throwable) {
            null
        }
    }

    private fun getOrCreateSecretKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)

            // Reuses the existing key under keyAlias so earlier payloads stay decryptable. Only
            // when no SecretKey is found is a new 256-bit AES-GCM key generated inside the
            // keystore.
            val existingKey = keyStore.getKey(keyAlias, null) as? SecretKey
            if (existingKey != null) {
                return existingKey
            }

            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true) // Require a random IV for every encryption
                .build()

            keyGenerator.init(spec)
            keyGenerator.generateKey()
        } catch (e: Throwable) {
            // A null key makes encrypt and decrypt return null and isAvailable report false.
            null
        }
    }
}
