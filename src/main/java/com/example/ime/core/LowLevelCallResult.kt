/*
 * Models the outcome of a low-level editing call and maps each case to an InputOperationResult
 * with the matching outcome.
 */
package com.example.ime.core

/** Result of a low-level input call; toInputResult translates it into an InputOperationResult. */
sealed class LowLevelCallResult {
    data object Accepted : LowLevelCallResult()
    data object Rejected : LowLevelCallResult()
    data object Unavailable : LowLevelCallResult()
    data class Failed(val cause: Throwable) : LowLevelCallResult()

    /**
     * Accepted carries no message. Failed drops its cause and, unless told otherwise, reuses the
     * rejected message. fallbackUsed is passed through unchanged in every case.
     */
    fun toInputResult(
        kind: InputOperationKind,
        rejectedMessage: String = "Editing operation is not supported by this field.",
        unavailableMessage: String = "Input field is no longer available.",
        failedMessage: String = rejectedMessage,
        fallbackUsed: Boolean = false
    ): InputOperationResult = when (this) {
        is Accepted -> InputOperationResult(kind, InputOperationOutcome.ACCEPTED, null, fallbackUsed)
        is Rejected -> InputOperationResult(kind, InputOperationOutcome.REJECTED, rejectedMessage, fallbackUsed)
        is Unavailable -> InputOperationResult(kind, InputOperationOutcome.UNAVAILABLE, unavailableMessage, fallbackUsed)
        is Failed -> InputOperationResult(kind, InputOperationOutcome.FAILED, failedMessage, fallbackUsed)
    }
}
