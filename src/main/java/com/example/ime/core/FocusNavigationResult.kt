/*
 * Key to focus next plus the horizontal anchor for the following move.
 */
package com.example.ime.core

data class FocusNavigationResult(
    val nextKeyId: String,
    val preferredX: Float
)
