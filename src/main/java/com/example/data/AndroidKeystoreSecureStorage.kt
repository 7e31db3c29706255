/*
 * Stores named strings in encrypted form: a write turns the text into UTF-8 bytes, encrypts them
 * with the crypto engine and passes the ciphertext to the file store's atomic write. A read runs
 * the same path in reverse. Writes, reads and deletes all hold one lock. Failures come back as
 * result objects with a reason and a message, and the Boolean and nullable wrappers drop those
 * details.
 */
package com.example.data

import android.content.Context
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * Android implementation:
 * - Encrypts payloads with an Android Keystore-backed crypto engine.
 * - Persists ciphertext through an atomic binary file store.
 * - If encryption is unavailable, writes fail and reads report it without touching saved data.
 */
class AndroidKeystoreSecureStorage internal constructor(
    private val cryptoEngine: PayloadCryptoEngine,
    private val fileStore: AtomicBinaryFileStore
) : SecureStorage {

    /**
     * Builds the Android engine under the given key alias and a file store rooted in a
     * subdirectory of the app's files directory.
     */
    constructor(
        context: Context,
        keyAlias: String = "tivikeys_master_aes_gcm_key"
    ) : this(
        cryptoEngine = AndroidKeystoreCryptoEngine(keyAlias = keyAlias),
        fileStore = AndroidAtomicFileStore(File(context.applicationContext.filesDir, SECURE_DIR_NAME))
    )

    /**
     * Serializes writes, reads and deletes on this instance.
     */
    private val ioLock = Any()

    override val isAvailable: Boolean
        get() = cryptoEngine.isAvailable

    override fun writeEncrypted(name: String, plaintext: String): Boolean {
        return writeEncryptedAtomic(name, plaintext).isSuccess
    }

    override fun writeEncryptedAtomic(name: String, plaintext: String): StorageOperationResult<Unit> = synchronized(ioLock) {
        // This check comes before any bytes are touched, so nothing is written and the existing
        // file stays as it was.
        if (!cryptoEngine.isAvailable) {
            return StorageOperationResult.Failure(
                reason = StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                userMessage = "Encrypted storage is unavailable. Previous saved data was preserved."
            )
        }

        val encrypted = cryptoEngine.encrypt(plaintext.toByteArray(StandardCharsets.UTF_8))
            ?: return StorageOperationResult.Failure(
                reason = StorageFailureReason.PERSISTENCE_FAILED,
                userMessage = "Could not encrypt data for storage. Previous saved data was preserved."
            )

        // A false result from the store maps to PERSISTENCE_FAILED.
        val wrote = fileStore.writeAtomically(name, encrypted)
        if (!wrote) {
            return StorageOperationResult.Failure(
                reason = StorageFailureReason.PERSISTENCE_FAILED,
                userMessage = "Could not save changes to device storage. Previous saved data was preserved."
            )
        }
        StorageOperationResult.Success(Unit)
    }

    override fun readDecrypted(name: String): String? {
        // Every non-success outcome becomes null, so a missing file looks the same as a corrupt
        // one.
        return (readDecryptedDetailed(name) as? SecureReadResult.Success)?.plaintext
    }

    override fun readDecryptedDetailed(name: String): SecureReadResult = synchronized(ioLock) {
        // Existence is checked before availability, so a missing file reads as NotFound even while
        // encryption is unavailable.
        if (!fileStore.exists(name)) {
            return SecureReadResult.NotFound
        }

        if (!cryptoEngine.isAvailable) {
            return SecureReadResult.EncryptionUnavailable
        }

        // A failed read and a failed decrypt both give CorruptedOrUnreadable and differ only in
        // their message.
        val encrypted = fileStore.readAll(name)
            ?: return SecureReadResult.CorruptedOrUnreadable("Encrypted file could not be read.")
        val decrypted = cryptoEngine.decrypt(encrypted)
            ?: return SecureReadResult.CorruptedOrUnreadable("Encrypted file could not be decrypted.")
        SecureReadResult.Success(String(decrypted, StandardCharsets.UTF_8))
    }

    override fun delete(name: String) {
        // The result is discarded, so a failed delete goes unreported here.
        deleteAtomic(name)
    }

    override fun deleteAtomic(name: String): StorageOperationResult<Unit> = synchronized(ioLock) {
        val ok = fileStore.delete(name)
        if (!ok) {
            return StorageOperationResult.Failure(
                reason = StorageFailureReason.PERSISTENCE_FAILED,
                userMessage = "Could not delete stored data."
            )
        }
        StorageOperationResult.Success(Unit)
    }

    companion object {
        private const val SECURE_DIR_NAME = "tivikeys_secure"
    }
}
