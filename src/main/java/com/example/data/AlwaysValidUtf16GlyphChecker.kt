/*
 * Treats a sequence as renderable whenever it is non-empty and valid UTF-16, without any further
 * check.
 */
package com.example.data

import com.example.ime.core.UnicodeTextProcessor

object AlwaysValidUtf16GlyphChecker : EmojiGlyphSupportChecker {
    override fun isRenderable(sequence: String): Boolean {
        return sequence.isNotEmpty() && UnicodeTextProcessor.isValidUtf16(sequence)
    }
}
