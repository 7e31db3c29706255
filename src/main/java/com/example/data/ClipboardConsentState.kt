/*
 * Three clipboard consent states. The parser accepts only an exact, case-sensitive enum name; any
 * other string, or null, gives null.
 */
package com.example.data

/**
 * User's explicitly cast permission state to activate system observation.
 */
enum class ClipboardConsentState {
    NOT_REQUESTED,
    GRANTED,
    DECLINED_OR_DISABLED;

    companion object {
        fun fromString(raw: String?): ClipboardConsentState? {
            return when (raw) {
                NOT_REQUESTED.name -> NOT_REQUESTED
                GRANTED.name -> GRANTED
                DECLINED_OR_DISABLED.name -> DECLINED_OR_DISABLED
                else -> null
            }
        }
    }
}
