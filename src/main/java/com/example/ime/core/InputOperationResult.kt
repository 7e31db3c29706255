/*
 * Pairs an operation kind with its outcome, an optional user message and whether a fallback was
 * used.
 */
package com.example.ime.core

data class InputOperationResult(
    val kind: InputOperationKind,
    val outcome: InputOperationOutcome,
    val userMessage: String? = null,
    val fallbackUsed: Boolean = false
) {
    val isAccepted: Boolean get() = outcome == InputOperationOutcome.ACCEPTED
    /**
     * Every outcome but ACCEPTED, INDETERMINATE included, asks callers to keep prepared input.
     */
    val shouldPreservePreparedInput: Boolean get() = !isAccepted

    companion object {
        /**
         * Fixed texts meant for the userMessage field.
         */
        const val MSG_FIELD_UNAVAILABLE = "Input field is no longer available."
        const val MSG_OPERATION_UNSUPPORTED = "Editing operation is not supported by this field."
        const val MSG_TEXT_NOT_INSERTED = "Text could not be inserted."
        const val MSG_INVALID_TEXT = "Invalid text could not be inserted."
    }
}
