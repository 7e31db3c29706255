/*
 * Edits an IPv4 text buffer held in IpBufferState and checks finished text. Each edit takes a
 * state and returns a new copy, so the caller must keep the returned value and pass it to the next
 * call. Any accepted insert or backspace clears validationMessage, and a rejected insert sets it
 * without touching text or cursor. Edits only limit characters, length and colon count, so
 * validate must still be run on the result, where at most one colon splits host from port.
 */
package com.example.ime.core

/**
 * Pure IPv4 input state.
 * Keeps ASCII chars only, supports optional `host:port`, explicit cursor moves,
 * and strict IPv4 validation (no auto-dots, no domain names, no IPv6).
 */
object IpAddressController {
    /** Maximum length enough for worst-case IPv4:65535 (15 + 1 + 5). */
    private const val MAX_LENGTH = 21

    fun insertChar(state: IpBufferState, ch: Char): IpBufferState {
        val isDigit = ch in '0'..'9'
        val isDot = ch == '.'
        val isColon = ch == ':'
        if (!isDigit && !isDot && !isColon) {
            return state.copy(validationMessage = "Allowed: 0-9, '.', and ':' for port")
        }

        // The length cap is checked before the colon rule, so a full buffer reports length even
        // for a second colon.
        if (state.text.length >= MAX_LENGTH) {
            return state.copy(validationMessage = "Maximum IPv4:port length reached")
        }

        // Dots are not limited while typing, so text such as "1..2" is only rejected by validate.
        if (isColon && state.text.contains(':')) {
            return state.copy(validationMessage = "Only one ':' port separator allowed")
        }

        // Clamping keeps a cursor past the end from breaking substring: text "10.0" with cursor 9
        // gives idx 4, and the char is appended.
        val idx = state.cursorIndex.coerceIn(0, state.text.length)
        val next = state.text.substring(0, idx) + ch + state.text.substring(idx)
        return state.copy(
            text = next,
            cursorIndex = idx + 1,
            validationMessage = null
        )
    }

    fun backspace(state: IpBufferState): IpBufferState {
        val idx = state.cursorIndex.coerceIn(0, state.text.length)
        // At the start, the same state is returned, so an earlier validationMessage stays.
        if (idx == 0 || state.text.isEmpty()) return state
        val next = state.text.substring(0, idx - 1) + state.text.substring(idx)
        return state.copy(
            text = next,
            cursorIndex = idx - 1,
            validationMessage = null
        )
    }

    fun moveCursorLeft(state: IpBufferState): IpBufferState =
        state.copy(cursorIndex = (state.cursorIndex - 1).coerceAtLeast(0))

    fun moveCursorRight(state: IpBufferState): IpBufferState =
        state.copy(cursorIndex = (state.cursorIndex + 1).coerceAtMost(state.text.length))

    fun clear(): IpBufferState = IpBufferState()

    fun validate(raw: String): IpValidationResult {
        // Only validate trims, so surrounding spaces are ignored here but kept in the buffer.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return IpValidationResult(false, "Enter an IPv4 address (e.g. 192.168.1.50)")
        }
        val colonCount = trimmed.count { it == ':' }
        if (colonCount > 1) {
            return IpValidationResult(false, "Use at most one ':' for optional port")
        }
        val hostPart: String
        val portPart: String?
        if (colonCount == 1) {
            val iColon = trimmed.indexOf(':')
            hostPart = trimmed.substring(0, iColon)
            portPart = trimmed.substring(iColon + 1)
        } else {
            hostPart = trimmed
            portPart = null
        }
        // split keeps empty pieces: "1.2.3." yields four parts, the last empty, which the octet
        // check below rejects.
        val hostParts = hostPart.split('.')
        if (hostParts.size != 4) {
            return IpValidationResult(false, "IPv4 requires 4 octets separated by '.'")
        }
        for ((index, chunk) in hostParts.withIndex()) {
            if (chunk.isEmpty() || !chunk.all { it.isDigit() }) {
                return IpValidationResult(false, "Octet ${index + 1} must be a number (0–255)")
            }
            // The length check rejects "0255" even though its value is 255, while "010" passes as
            // 10.
            if (chunk.length > 3) {
                return IpValidationResult(false, "Octet ${index + 1} is out of range (0–255)")
            }
            val value = chunk.toIntOrNull() ?: return IpValidationResult(
                false,
                "Octet ${index + 1} ($chunk) must be between 0 and 255"
            )
            if (value !in 0..255) {
                return IpValidationResult(
                    false,
                    "Octet ${index + 1} ($chunk) must be between 0 and 255"
                )
            }
        }
        if (portPart != null) {
            if (portPart.isEmpty() || !portPart.all { it.isDigit() }) {
                return IpValidationResult(false, "Port must be a number between 1 and 65535")
            }
            val port = portPart.toIntOrNull()
            // Port "0" fails the range check, and a digit run too long for Int makes toIntOrNull
            // return null and fails too. Port length is not capped, so "00080" passes as 80.
            if (port == null || port !in 1..65535) {
                return IpValidationResult(false, "Port ($portPart) must be between 1 and 65535")
            }
        }
        return IpValidationResult(true, null)
    }
}
