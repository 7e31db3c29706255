/*
 * Fixed caps on clipboard history and quick-text storage, plus helpers that measure text in
 * Unicode code points and UTF-8 bytes and detect broken surrogate pairs, so text can be checked
 * against these caps by whichever unit each cap uses.
 */
package com.example.data

object StorageLimits {
    const val MAX_PINNED_CLIPBOARD_ENTRIES = 100
    const val DEFAULT_UNPINNED_CLIPBOARD_CAPACITY = 50
    const val MIN_UNPINNED_CLIPBOARD_CAPACITY = 10
    const val MAX_UNPINNED_CLIPBOARD_CAPACITY = 200
    const val MAX_CLIPBOARD_ENTRY_LENGTH = 4096
    const val MAX_CLIPBOARD_TOTAL_SERIALIZED_BYTES = 2 * 1024 * 1024

    const val MAX_CUSTOM_QUICKTEXT_CATEGORIES = 40
    const val MAX_QUICKTEXT_SNIPPETS = 200

    const val MAX_QUICKTEXT_TITLE_CODE_POINTS = 100

    const val MAX_QUICKTEXT_BODY_CODE_POINTS = 8192
    const val MAX_QUICKTEXT_BODY_UTF8_BYTES = 32768
    const val MAX_QUICKTEXT_CATEGORY_NAME_CODE_POINTS = 40
    const val MAX_QUICKTEXT_TOTAL_SERIALIZED_BYTES = 2 * 1024 * 1024

    const val MAX_PRODUCTIVITY_SEARCH_QUERY_LENGTH = 64

    /**
     * A surrogate pair counts as one code point here, so a two-char emoji adds 1 toward the
     * code-point caps, not 2.
     */
    fun unicodeCodePointCount(text: String): Int = if (text.isEmpty()) 0 else text.codePointCount(0, text.length)
    /**
     * Encodes to UTF-8 to count bytes, so the same emoji adds 4 here.
     */
    fun utf8ByteCount(text: String): Int = if (text.isEmpty()) 0 else text.toByteArray(Charsets.UTF_8).size

    fun hasUnpairedSurrogate(text: String): Boolean {
        var index = 0
        while (index < text.length) {
            val character = text[index]
            when {
                Character.isHighSurrogate(character) -> {
                    // A high surrogate at the end of the text, or followed by anything but a low
                    // surrogate, is unpaired; a valid pair is skipped as a unit.
                    if (index + 1 >= text.length || !Character.isLowSurrogate(text[index + 1])) return true
                    index += 2
                }
                // Valid pairs are consumed two chars at a time, so a low surrogate reached here
                // has no high surrogate before it.
                Character.isLowSurrogate(character) -> return true
                else -> index += 1
            }
        }
        return false
    }
}
