/*
 * Defines an encrypted, name-keyed text store with three primitive operations, and default methods
 * that wrap them into typed results. The write and read wrappers check isAvailable first, so an
 * unavailable store reports failure without calling the primitives.
 */
package com.example.data

interface SecureStorage {
    /** False means encrypted storage is unavailable; nothing is written in plaintext then. */
    val isAvailable: Boolean

    fun writeEncrypted(name: String, plaintext: String): Boolean

    /** Returns plaintext, or null when nothing is stored under [name]. */
    fun readDecrypted(name: String): String?

    fun delete(name: String)

    /**
     * A false return from writeEncrypted becomes PERSISTENCE_FAILED, but an exception it throws is
     * not caught here.
     */
    fun writeEncryptedAtomic(name: String, plaintext: String): StorageOperationResult<Unit> {
        if (!isAvailable) {
            return StorageOperationResult.Failure(
                StorageFailureReason.ENCRYPTION_UNAVAILABLE,
                "Encrypted storage is unavailable. Your data was not written in plaintext.",
            )
        }
        return if (writeEncrypted(name, plaintext)) {
            StorageOperationResult.Success(Unit)
        } else {
            StorageOperationResult.Failure(
                StorageFailureReason.PERSISTENCE_FAILED,
                "Could not save encrypted data. Previous saved data was preserved.",
            )
        }
    }

    /**
     * Null from readDecrypted maps to NotFound; this wrapper never produces CorruptedOrUnreadable.
     */
    fun readDecryptedDetailed(name: String): SecureReadResult {
        if (!isAvailable) return SecureReadResult.EncryptionUnavailable
        val plain = readDecrypted(name)
        return if (plain == null) {
            SecureReadResult.NotFound
        } else {
            SecureReadResult.Success(plain)
        }
    }

    fun deleteAtomic(name: String): StorageOperationResult<Unit> {
        return try {
            delete(name)
            StorageOperationResult.Success(Unit)
        } catch (e: Throwable) {
            StorageOperationResult.Failure(
                StorageFailureReason.PERSISTENCE_FAILED,
                "Could not delete stored data.",
            )
        }
    }
}
