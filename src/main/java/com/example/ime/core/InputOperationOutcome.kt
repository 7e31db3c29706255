/*
 * Possible outcomes of an operation; InputOperationResult treats only ACCEPTED as success.
 */
package com.example.ime.core

enum class InputOperationOutcome {
    ACCEPTED,
    REJECTED,
    UNAVAILABLE,
    STALE_SESSION,
    PRIVACY_RESTRICTED,
    UNSUPPORTED,
    FAILED,
    INDETERMINATE
}
