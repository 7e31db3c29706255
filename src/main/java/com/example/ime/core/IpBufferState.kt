/*
 * Cursor position, text and last rejection message of the IPv4 editing buffer.
 */
package com.example.ime.core

data class IpBufferState(
    val text: String = "",
    val cursorIndex: Int = 0,
    val validationMessage: String? = null
)
