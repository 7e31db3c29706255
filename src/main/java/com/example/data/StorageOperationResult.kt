/*
 * Carries a storage call's outcome: a value with an optional message, or a failure reason with
 * text meant for the user.
 */
package com.example.data

sealed class StorageOperationResult<out T> {
    data class Success<T>(val value: T, val message: String? = null) : StorageOperationResult<T>()
    data class Failure(val reason: StorageFailureReason, val userMessage: String) : StorageOperationResult<Nothing>()
    val isSuccess get() = this is Success
    val isFailure get() = this is Failure
    /**
     * Yields null for Failure.
     */
    fun getOrNull(): T? = (this as? Success)?.value
}
