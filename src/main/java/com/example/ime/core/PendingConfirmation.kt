/*
 * Names three states: nothing pending, or one of two clear actions.
 */
package com.example.ime.core

enum class PendingConfirmation {
    NONE,
    CLEAR_HOST_FIELD,
    CLEAR_ALL_CLIPBOARD
}
