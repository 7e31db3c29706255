/*
 * Single-method interface, so a lambda can decide whether a sequence string renders.
 */
package com.example.data

fun interface EmojiGlyphSupportChecker {
    fun isRenderable(sequence: String): Boolean
}
