/*
 * Outcomes of an encrypted read: decrypted text, nothing stored, encryption unavailable, or
 * unreadable data with detail.
 */
package com.example.data

/** Detailed result of reading encrypted data. */
sealed class SecureReadResult {
    data class Success(val plaintext: String) : SecureReadResult()
    data object NotFound : SecureReadResult()
    data object EncryptionUnavailable : SecureReadResult()
    data class CorruptedOrUnreadable(val detail: String) : SecureReadResult()
}
