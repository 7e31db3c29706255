package com.example.ime.core

/**
 * Represents the classification state of an editor's input session.
 */
enum class EditorSessionState {
    /** No active input session */
    INACTIVE,
    /** Session state not yet determined */
    UNKNOWN,
    /** An active, non-sensitive field */
    ACTIVE_NORMAL,
    /** An active sensitive field */
    ACTIVE_SENSITIVE
}
