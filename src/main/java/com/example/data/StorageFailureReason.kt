/*
 * Reasons a storage operation can fail, carried by StorageOperationResult.Failure alongside a
 * message.
 */
package com.example.data

enum class StorageFailureReason {
    NOT_INITIALIZED,
    RECOVERY_REQUIRED,
    VALIDATION_ERROR,
    CAPACITY_LIMIT_REACHED,
    SIZE_LIMIT_EXCEEDED,
    ENCRYPTION_UNAVAILABLE,
    SERIALIZATION_FAILED,
    PERSISTENCE_FAILED,
    PRIVACY_BLOCKED,
    STALE_OPERATION,
    NOT_FOUND,
}
