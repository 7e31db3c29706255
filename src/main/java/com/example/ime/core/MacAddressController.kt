/*
 * Provides pure edit operations on a MacBufferState. Each function takes the current state and
 * returns a new copy without changing the input, so callers must keep the returned state. Typed
 * characters, prefixes and pasted text are filtered to hex digits, recased to match the uppercase
 * flag and held to MAX_HEX_LENGTH (12). A draft selection made by selectAll makes the next insert,
 * paste or backspace replace the whole buffer. Errors go into validationMessage instead of being
 * thrown, most successful edits clear it, and validateForInsert checks the buffer before it is
 * committed.
 */
package com.example.ime.core

object MacAddressController {

    fun isValidHexChar(ch: Char): Boolean {
        // Only ASCII hex digits pass, so other Unicode digits are rejected.
        return ch in '0'..'9' || ch in 'A'..'F' || ch in 'a'..'f'
    }

    fun selectAll(state: MacBufferState): MacBufferState {
        // The draft is marked selected only when there are digits to overwrite, and no function
        // here resets replaceHostFieldOnInsert.
        return state.copy(
            cursorIndex = state.hexDigits.length,
            isDraftSelected = state.hexDigits.isNotEmpty(),
            replaceHostFieldOnInsert = true,
            validationMessage = null
        )
    }

    fun insertHexChar(state: MacBufferState, ch: Char): MacBufferState {
        if (!isValidHexChar(ch)) {
            return state.copy(validationMessage = "Hex characters 0-9 and A-F only")
        }

        val normalized = if (state.uppercase) ch.uppercaseChar() else ch.lowercaseChar()

        // With a draft selected, the typed character replaces every digit and the cursor lands
        // after it.
        if (state.isDraftSelected) {
            return state.copy(
                hexDigits = normalized.toString(),
                cursorIndex = 1,
                isDraftSelected = false,
                validationMessage = null
            )
        }

        // Clamping keeps a stale cursorIndex from making substring throw.
        val pos = state.cursorIndex.coerceIn(0, state.hexDigits.length)
        val updated = when {
            // Below 12 digits, the character is inserted at pos and the tail shifts right.
            state.hexDigits.length < MacBufferState.MAX_HEX_LENGTH ->
                state.hexDigits.substring(0, pos) + normalized + state.hexDigits.substring(pos)
            // When the buffer is full, the digit at pos is overwritten: "AABBCCDDEEFF" with cursor
            // 2 and 'F' gives "AAFBCCDDEEFF" with cursor 3. A cursor at 12 falls through to the
            // error.
            pos < MacBufferState.MAX_HEX_LENGTH ->
                state.hexDigits.substring(0, pos) + normalized + state.hexDigits.substring(pos + 1)
            else ->
                return state.copy(validationMessage = "Maximum 12 hex characters reached")
        }
        val nextCursor = (pos + 1).coerceAtMost(MacBufferState.MAX_HEX_LENGTH)

        return state.copy(
            hexDigits = updated,
            cursorIndex = nextCursor,
            isDraftSelected = false,
            validationMessage = null
        )
    }

    fun applyPrefix(state: MacBufferState, prefix: String): MacBufferState {
        // Strips non-hex characters, keeps the first 12 and replaces the buffer regardless of
        // cursor or draft, so "00:1A-2B" becomes "001A2B" with cursor 6.
        val cleaned = buildString {
            prefix.forEach {
                if (isValidHexChar(it)) append(it)
            }
        }.take(MacBufferState.MAX_HEX_LENGTH)

        // With no hex digits, the state is returned unchanged, including any earlier message.
        if (cleaned.isEmpty()) return state

        val formatted = if (state.uppercase) cleaned.uppercase() else cleaned.lowercase()
        return state.copy(
            hexDigits = formatted,
            cursorIndex = formatted.length,
            isDraftSelected = false,
            validationMessage = null
        )
    }

    fun pasteValidMac(state: MacBufferState, rawText: String?): MacBufferState {
        val text = rawText?.trim().orEmpty()
        if (text.isEmpty()) {
            return state.copy(validationMessage = "Clipboard does not contain a MAC address")
        }

        val cleaned = buildString {
            text.forEach {
                when {
                    isValidHexChar(it) -> append(it)
                    // Colons, dashes and spaces are dropped, and any other character returns from
                    // pasteValidMac itself because buildString and forEach are inline.
                    it in setOf(':', '-', ' ') -> Unit
                    else -> return state.copy(validationMessage = "Clipboard text is not a valid MAC address")
                }
            }
        }

        // Anything from 1 to 12 digits is accepted, so a partial MAC can be pasted.
        if (cleaned.isEmpty() || cleaned.length > MacBufferState.MAX_HEX_LENGTH) {
            return state.copy(validationMessage = "Clipboard text must contain 1 to 12 hex digits")
        }

        val formatted = if (state.uppercase) cleaned.uppercase() else cleaned.lowercase()

        if (state.isDraftSelected || state.hexDigits.isEmpty()) {
            return state.copy(
                hexDigits = formatted,
                cursorIndex = formatted.length,
                isDraftSelected = false,
                validationMessage = null
            )
        }

        val pos = state.cursorIndex.coerceIn(0, state.hexDigits.length)
        // The paste is spliced in at the cursor and overflow is cut from the end: "AABB" with
        // cursor 2 and "CCDDEEFF00" gives "AACCDDEEFF00" with cursor 12, and "BB" is lost.
        val merged = (
            state.hexDigits.substring(0, pos) +
                formatted +
                state.hexDigits.substring(pos)
            ).take(MacBufferState.MAX_HEX_LENGTH)
        // Truncation can leave the string shorter than pos plus the paste, so the cursor is
        // capped.
        val nextCursor = (pos + formatted.length).coerceAtMost(merged.length)

        return state.copy(
            hexDigits = merged,
            cursorIndex = nextCursor,
            isDraftSelected = false,
            validationMessage = null
        )
    }

    fun backspace(state: MacBufferState): MacBufferState {
        // With a draft selected, backspace empties the whole buffer.
        if (state.isDraftSelected) {
            return state.copy(
                hexDigits = "",
                cursorIndex = 0,
                isDraftSelected = false,
                validationMessage = null
            )
        }

        val pos = state.cursorIndex.coerceIn(0, state.hexDigits.length)
        // At the start or on an empty buffer nothing changes, and the message is kept.
        if (pos == 0 || state.hexDigits.isEmpty()) return state

        val updated = state.hexDigits.substring(0, pos - 1) + state.hexDigits.substring(pos)
        return state.copy(
            hexDigits = updated,
            cursorIndex = pos - 1,
            isDraftSelected = false,
            validationMessage = null
        )
    }

    fun moveCursorLeft(state: MacBufferState): MacBufferState {
        // With a draft selected, the first arrow press only ends the selection, jumping to the
        // start or the end.
        if (state.isDraftSelected) {
            return state.copy(cursorIndex = 0, isDraftSelected = false)
        }
        return state.copy(cursorIndex = (state.cursorIndex - 1).coerceAtLeast(0))
    }

    fun moveCursorRight(state: MacBufferState): MacBufferState {
        if (state.isDraftSelected) {
            return state.copy(cursorIndex = state.hexDigits.length, isDraftSelected = false)
        }
        return state.copy(
            cursorIndex = (state.cursorIndex + 1).coerceAtMost(state.hexDigits.length)
        )
    }

    fun clear(state: MacBufferState): MacBufferState {
        return state.copy(
            hexDigits = "",
            cursorIndex = 0,
            isDraftSelected = false,
            validationMessage = null
        )
    }

    fun toggleCase(state: MacBufferState): MacBufferState {
        val newUpper = !state.uppercase
        val recased = if (newUpper) state.hexDigits.uppercase() else state.hexDigits.lowercase()
        // The cursor and message are left as they were.
        return state.copy(uppercase = newUpper, hexDigits = recased)
    }

    fun validateForInsert(state: MacBufferState): Pair<Boolean, String?> {
        // Exactly 12 digits are required, so 10 digits gives "Enter 2 more hex characters (12
        // required)".
        if (state.hexDigits.length < MacBufferState.MAX_HEX_LENGTH) {
            val remaining = MacBufferState.MAX_HEX_LENGTH - state.hexDigits.length
            return false to "Enter $remaining more hex character${if (remaining == 1) "" else "s"} (12 required)"
        }
        // The data class accepts any string, so a state built directly can still hold non-hex
        // characters.
        if (!state.hexDigits.all { isValidHexChar(it) }) {
            return false to "MAC address contains invalid characters"
        }
        return true to null
    }
}
