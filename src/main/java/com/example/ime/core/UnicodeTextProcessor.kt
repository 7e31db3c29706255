package com.example.ime.core

import android.icu.text.BreakIterator

/**
 * UnicodeTextProcessor — Grapheme-aware text processing engine.
 *
 * **Problem it solves**:
 * Complex Unicode sequences (ZWJ families, skin-tone modifiers, flag sequences,
 * combining marks, keycap sequences) occupy multiple UTF-16 `Char` units.
 * Naive deletion using `text.length - 1` or `subSequence(0, 1)` produces
 * mangled output when the text before the cursor ends with such a cluster.
 *
 * **Strategies**:
 * - [SegmentationStrategy.AUTO]: combines `android.icu.text.BreakIterator` with the
 *   pure-Kotlin UAX #29 extended grapheme cluster parser; uses the parser alone
 *   when ICU gives no usable boundary.
 * - [SegmentationStrategy.UAX29_EXTENDED]: always uses built-in state-machine.
 * - [SegmentationStrategy.CODE_POINT_CONSERVATIVE]: one full Unicode scalar at a
 *   time — minimal but guaranteed surrogate-pair-safe.
 *
 * Thread safety: all methods are pure functions with no mutable state.
 */
object UnicodeTextProcessor {

    enum class SegmentationStrategy {
        /** (Default) Combine ICU BreakIterator with built-in UAX #29; built-in alone if ICU gives no boundary. */
        AUTO,
        /** Always use built-in extended GCB state machine. */
        UAX29_EXTENDED,
        /** One full code-point at a time (surrogate-pair safe, minimal scope). */
        CODE_POINT_CONSERVATIVE
    }

    /**
     * Context length at or above which a truncated window is treated as possibly
     * cutting a grapheme cluster at its far edge.
     */
    const val MAX_GRAPHEME_CONTEXT_UTF16 = 64

    // ────────────────────────────────────────────────────────────────────────────
    // PUBLIC: validity checks
    // ────────────────────────────────────────────────────────────────────────────

    /** Returns true iff [text] contains no unpaired UTF-16 surrogate halves. */
    fun isValidUtf16(text: CharSequence): Boolean = !hasUnpairedSurrogate(text)

    /** True if [text] contains a high or low surrogate that is not part of a valid pair. */
    fun hasUnpairedSurrogate(text: CharSequence): Boolean {
        // A valid pair is skipped as one unit. A low surrogate reached directly therefore has no
        // high half before it.
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) {
                    i += 2
                } else {
                    // This covers a high surrogate at the last index as well as one followed by a
                    // non-low char.
                    return true
                }
            } else if (Character.isLowSurrogate(c)) {
                return true
            } else {
                i++
            }
        }
        return false
    }

    // ────────────────────────────────────────────────────────────────────────────
    // PUBLIC: length queries
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * UTF-16 length of the last Unicode code point in [text].
     * Surrogate-pair safe: a valid surrogate pair counts as 2 units.
     */
    fun computeLastCodePointLength(text: CharSequence): Int {
        if (text.isEmpty()) return 0
        val lastIdx = text.length - 1
        val lastChar = text[lastIdx]
        // A lone low surrogate at index 0, or one after a non-high char, counts as 1 unit.
        if (Character.isLowSurrogate(lastChar) && lastIdx >= 1 &&
            Character.isHighSurrogate(text[lastIdx - 1])
        ) return 2
        return 1
    }

    /**
     * UTF-16 length of the first Unicode code point at the start of [text].
     * Surrogate-pair safe.
     */
    fun computeFirstCodePointLength(text: CharSequence): Int {
        if (text.isEmpty()) return 0
        val firstChar = text[0]
        // A high surrogate without a low partner counts as 1 unit, so it can still be deleted on
        // its own.
        return if (Character.isHighSurrogate(firstChar) && text.length >= 2 &&
            Character.isLowSurrogate(text[1])
        ) 2 else 1
    }

    /**
     * Compute how many UTF-16 Chars to delete **before** a cursor (leftward).
     *
     * @param textBeforeCursor the current text before the cursor.
     * @param windowTruncated if true, the context window was truncated to fit within size limits;
     *   grapheme clusters at the start of this slice could be incomplete.
     * @param strategy segmentation algorithm to use.
     * @return positive Int in [1, textBeforeCursor.length]; 0 iff text is empty.
     */
    fun computePrecedingDeletionLength(
        textBeforeCursor: CharSequence,
        windowTruncated: Boolean = false,
        strategy: SegmentationStrategy = SegmentationStrategy.AUTO
    ): Int {
        val len = textBeforeCursor.length
        if (len == 0) return 0

        // CODE_POINT_CONSERVATIVE → skip grapheme logic entirely
        if (strategy == SegmentationStrategy.CODE_POINT_CONSERVATIVE) {
            // The conservative strategy never calls ICU or the state machine. It only checks for a
            // surrogate pair at the end.
            return computeLastCodePointLength(textBeforeCursor)
        }

        // ── Step 1: find cluster start via built-in state machine ────────────────
        // We walk forward from the buffer start collecting boundaries into "lastStart",
        // because the state machine has no "start_at_index" API — it always expects
        // to start from index 0. Storing the last boundary gives us the cluster start.
        val builtinClusterStart = findPrecedingClusterStartUax29(textBeforeCursor)

        // ── Step 2: ICU cluster start, if requested ──────────────────────────────
        var icuClusterStart: Int? = null
        var useIcu = false
        if (strategy == SegmentationStrategy.AUTO) {
            icuClusterStart = tryIcuPrecedingBoundary(textBeforeCursor)
            // AUTO accepts the ICU result only when it is a start index in 0 until len.
            if (icuClusterStart != null && icuClusterStart in 0 until len) {
                useIcu = true
            }
        }

        // ── Step 3: reconcile ────────────────────────────────────────────────────
        // Both methods now return "cluster start" (preceding boundary).
        val effectiveClusterStart = when (strategy) {
            SegmentationStrategy.UAX29_EXTENDED -> builtinClusterStart
            SegmentationStrategy.AUTO -> {
                // If ICU returned a valid preceding boundary, use it;
                // otherwise fall back to built-in.
                if (useIcu && icuClusterStart != null && icuClusterStart < len) {
                    // The earlier of the two starts wins, i.e. the longer cluster.
                    minOf(builtinClusterStart, icuClusterStart)
                } else {
                    builtinClusterStart
                }
            }
            else -> builtinClusterStart
        }

        // ── Step 4: apply incomplete-grapheme guard ──────────────────────────────
        // If the text is at least the window length AND was truncated and the cluster
        // extends to the very beginning of the buffer → the grapheme may continue into
        // text we cannot see. Conservative fallback: (1 code point) = guaranteed safe.
        if (windowTruncated && effectiveClusterStart == 0 && len >= MAX_GRAPHEME_CONTEXT_UTF16) {
            return computeLastCodePointLength(textBeforeCursor)
        }

        // The built-in start is always below len, so this is at least 1. coerceIn keeps the
        // documented [1, len] range for any start.
        return (len - effectiveClusterStart).coerceIn(1, len)
    }

    /**
     * Compute how many UTF-16 Chars to delete **after** a cursor (rightward / forward-delete).
     *
     * @param textAfterCursor text to the right of the cursor.
     * @param windowTruncated if true, context may continue beyond what we see.
     * @param strategy segmentation algorithm to use.
     * @return positive Int in [1, textAfterCursor.length]; 0 iff text is empty.
     */
    fun computeFollowingDeletionLength(
        textAfterCursor: CharSequence,
        windowTruncated: Boolean = false,
        strategy: SegmentationStrategy = SegmentationStrategy.AUTO
    ): Int {
        val len = textAfterCursor.length
        if (len == 0) return 0

        if (strategy == SegmentationStrategy.CODE_POINT_CONSERVATIVE) {
            return computeFirstCodePointLength(textAfterCursor)
        }

        // The built-in end is always computed, because AUTO falls back to it whenever ICU gives no
        // end.
        val builtinClusterEnd = findFollowingClusterEndUax29(textAfterCursor)
        var icuClusterEnd: Int? = null
        var useIcu = false
        if (strategy == SegmentationStrategy.AUTO) {
            icuClusterEnd = tryIcuFollowingBoundary(textAfterCursor)
            if (icuClusterEnd != null && icuClusterEnd >= 1) {
                useIcu = true
            }
        }

        val effectiveClusterEnd = when (strategy) {
            SegmentationStrategy.UAX29_EXTENDED -> builtinClusterEnd
            SegmentationStrategy.AUTO ->
                if (useIcu && icuClusterEnd != null && icuClusterEnd <= len) {
                    // A later end means a longer cluster, mirroring the minOf used for the
                    // preceding side.
                    maxOf(builtinClusterEnd, icuClusterEnd)
                } else {
                    builtinClusterEnd
                }
            else -> builtinClusterEnd
        }

        // This mirrors the preceding-side guard: a cluster reaching the end of a truncated window
        // of at least 64 units falls back to one code point.
        if (windowTruncated && effectiveClusterEnd == len && len >= MAX_GRAPHEME_CONTEXT_UTF16) {
            return computeFirstCodePointLength(textAfterCursor)
        }

        // A cluster end of 0 is lifted to 1, and an end above len is capped to len.
        return effectiveClusterEnd.coerceIn(1, len)
    }

    // ────────────────────────────────────────────────────────────────────────────
    // PUBLIC: cursor stepping (atomic movement helpers)
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * How many UTF-16 Chars to move the cursor **left** as one atomic step.
     * Mirrors [computePrecedingDeletionLength] — in the editing layer the same
     * grapheme boundary applies for movement as for deletion.
     */
    fun computePreviousCursorStep(
        textBeforeCursor: CharSequence,
        windowTruncated: Boolean = false,
        strategy: SegmentationStrategy = SegmentationStrategy.AUTO
    ): Int = computePrecedingDeletionLength(textBeforeCursor, windowTruncated, strategy)

    /**
     * How many UTF-16 Chars to move the cursor **right** as one atomic step.
     * Mirrors [computeFollowingDeletionLength].
     */
    fun computeNextCursorStep(
        textAfterCursor: CharSequence,
        windowTruncated: Boolean = false,
        strategy: SegmentationStrategy = SegmentationStrategy.AUTO
    ): Int = computeFollowingDeletionLength(textAfterCursor, windowTruncated, strategy)

    // ────────────────────────────────────────────────────────────────────────────
    // PUBLIC: grapheme boundary index (batch mode)
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * Returns a sorted array of grapheme-cluster boundary indexes in [text].
     * Always contains 0 as the first index and [text.length] as the last one.
     *
     * Use when you need to walk through the text grapheme by grapheme in a loop.
     * For single-step queries use [computePrecedingDeletionLength] /
     * [computeFollowingDeletionLength] instead.
     */
    fun computeGraphemeBoundaries(text: CharSequence): IntArray {
        val len = text.length
        // For empty text, 0 is both the first and the last boundary.
        if (len == 0) return intArrayOf(0)
        val boundaries = mutableListOf<Int>()
        var pos = 0
        boundaries.add(0)
        while (pos < len) {
            val seq = text.subSequence(pos, len)
            // On non-empty text this step is at least 1, so pos strictly grows and the loop ends
            // with len as the last boundary.
            val step = findFollowingClusterEndUax29(seq)
            pos = minOf(pos + step, len)
            boundaries.add(pos)
        }
        return boundaries.toIntArray()
    }

    // ────────────────────────────────────────────────────────────────────────────
    // INTERNAL: UAX #29 extended grapheme cluster state machine (pure Kotlin)
    // No dependency on ICU BreakIterator.
    //
    // Simplified implementation covering CR LF, controls, Extend marks,
    // regional indicator pairs, keycap sequences and ZWJ sequences (GB11).
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * Walk forward from the beginning of [text], collecting boundaries.
     * Returns the **start** of the last complete cluster — this is always the
     * character position where the **preceding** grapheme begins, because when
     * the cursor sits at end-of-text there's nothing after it, so the preceding
     * grapheme is exactly the last cluster in the buffer.
     */
    private fun findPrecedingClusterStartUax29(text: CharSequence): Int {
        val len = text.length
        if (len == 0) return 0
        var lastStart = 0
        var idx = 0
        while (idx < len) {
            lastStart = idx
            // Each step is at least 1, because the first code point always counts, so the loop
            // ends. For "e" + U+0301 + "x" the clusters are [0,2) and [2,3), so this returns 2 and
            // the caller deletes 1.
            val step = findFollowingClusterEndUax29(text.subSequence(idx, len))
            idx = minOf(idx + step, len)
        }
        return lastStart
    }

    /**
     * From the start of [text], consume exactly ONE grapheme cluster and return
     * the number of UTF-16 Chars it spans, using the simplified extended GCB.
     *
     * GCB Rules applied:
     *  - GB11: ZWJ followed by Extended_Pictographic or KEYCAP_BASE continues the cluster.
     *
     * Emoji modifiers (skin-tone) join the cluster only while it is pictographic,
     * i.e. it started with an Extended_Pictographic or joined one via ZWJ.
     */
    private fun findFollowingClusterEndUax29(text: CharSequence): Int {
        val len = text.length
        if (len == 0) return 0

        // c1Len is 1 or 2, so a non-empty input always yields a cluster of at least one code
        // point.
        val (c1, c1Len) = readCodePoint(text, len, 0)
        var pos = c1Len

        // GB3: CR × LF — CRLF is a single cluster boundary
        if (c1 == 0x0D) {
            if (pos < len && text[pos] == '\n') {
                return pos + 1
            }
            return pos
        }

        // GB4: Control / Line / Paragraph separators stand alone
        if (isControl(c1)) return pos

        // GB12/GB13: Regional Indicator pairs → one cluster
        if (isRegionalIndicator(c1)) {
            if (pos < len) {
                val (c2, c2Len) = readCodePoint(text, len, pos)
                if (isRegionalIndicator(c2)) {
                    pos += c2Len
                }
            }
            // Only two indicators pair up, so a third one begins a new cluster. Four indicators
            // give two clusters of 4 units each.
            return consumeTrailingExtends(text, pos) { readCodePoint(text, len, it) }
        }

        // Keycap sequence start (#, *, 0–9)
        if (isKeycapBase(c1) && pos < len) {
            var scan = pos
            val (c2, c2Len) = readCodePoint(text, len, scan)
            // Without VS16 or U+20E3 after the base, control falls into the general loop. There
            // both marks also count as Extend, so they would still be absorbed.
            if (c2 == 0xFE0F) {                   // VS16 → likely keycap
                scan += c2Len
                if (scan < len) {
                    val (c3, c3Len) = readCodePoint(text, len, scan)
                    if (c3 == 0x20E3) {            // COMBINING_ENCLOSING_KEYCAP
                        pos = scan + c3Len
                        return consumeTrailingExtends(text, pos) { readCodePoint(text, len, it) }
                    }
                }
                // no COMBINING_ENCLOSING_KEYCAP after VS16 → continue with the general rules
            } else if (c2 == 0x20E3) {            // direct KEYCAP_BASE + COMBINING_ENCLOSING = 1 cluster
                return consumeTrailingExtends(text, scan + c2Len) { readCodePoint(text, len, it) }
            }
        }

        // ── ZWJ sequences (GB11) ───────────────────────────────────────────────────
        // Track whether the base was Extended_Pictographic; ZWJ only continues the
        // cluster when the following element is also Extended_Pictographic (or a
        // keycap base).
        var lastWasPictographic = isExtendedPictographic(c1)
        while (pos < len) {
            val (cp, cpLen) = readCodePoint(text, len, pos)

            if (isExtendOrSpacingMark(cp)) {
                // GB9/GB9a: Extend and SpacingMark (combining marks) belong to base
                pos += cpLen
                continue
            }

            // After a non-pictographic base, a skin-tone modifier ends this cluster and starts the
            // next one.
            if (isEmojiSkinToneModifier(cp) && lastWasPictographic) {
                // Skin-tone modifiers join the pictographic cluster
                pos += cpLen
                continue
            }

            // The ZWJ stays in this cluster even when nothing pictographic follows it. Only the
            // code point after it is conditional.
            if (cp == 0x200D) {
                pos += cpLen
                // GB11: ZWJ only continues the cluster if the next code point is
                // Extended_Pictographic or KEYCAP_BASE AND the preceding base was also
                // Extended_Pictographic.
                if (lastWasPictographic && pos < len) {
                    val (afterZwj, afterZwjLen) = readCodePoint(text, len, pos)
                    if (isExtendedPictographic(afterZwj) || isKeycapBase(afterZwj)) {
                        pos += afterZwjLen
                        // A keycap base joined through ZWJ also marks the cluster pictographic, so
                        // later ZWJ links and skin tones can attach.
                        lastWasPictographic = true
                    }
                }
                continue
            }

            // Any other code point begins the next cluster and is not counted.
            break
        }
        return pos
    }

    // ── shared trailing-Extend consumer ──────────────────────────────────────────

    /** Consume consecutive Extend / SpacingMark code points after position [startPos]. */
    private fun consumeTrailingExtends(
        text: CharSequence,
        startPos: Int,
        readCp: (Int) -> Pair<Int, Int>  // (cp, charLen)
    ): Int {
        var pos = startPos
        val len = text.length
        // The length comes from text itself, so readCp must read from the same text.
        while (pos < len) {
            val (cp, cpLen) = readCp(pos)
            if (isExtendOrSpacingMark(cp)) {
                pos += cpLen
            } else {
                break
            }
        }
        return pos
    }

    // ── code-point reading ───────────────────────────────────────────────────────

    /**
     * Read the Unicode code point starting at [index] within [text].
     * Returns (codePoint, utf16Length).  If the char at [index] is a
     * high-surrogate AND the next char is a low-surrogate, the pair is
     * combined → (codePoint, 2).  Otherwise (BMP char, 1).
     */
    private fun readCodePoint(text: CharSequence, len: Int, index: Int): Pair<Int, Int> {
        val c1 = text[index]
        // A high surrogate at the last index, or one followed by a non-low surrogate, is returned
        // as a single unit. Stepping therefore never splits a valid pair and never stalls on a
        // broken one.
        if (Character.isHighSurrogate(c1) && index + 1 < len) {
            val c2 = text[index + 1]
            if (Character.isLowSurrogate(c2)) {
                return Pair(Character.toCodePoint(c1, c2), 2)
            }
        }
        return Pair(c1.code, 1)
    }

    // ── UAX #29 character classification (hand-tuned subsets) ────────────────────

    /** GB4: CR, LF, Control, or line/paragraph separator. */
    private fun isControl(cp: Int): Boolean = when (cp) {
        0x0A, 0x0D -> true
        else -> {
            // Character.getType(Int) handles supplementary code points, so controls outside the
            // BMP are classified too.
            val type = Character.getType(cp)
            type == Character.CONTROL.toInt() ||
            type == Character.LINE_SEPARATOR.toInt() ||
            type == Character.PARAGRAPH_SEPARATOR.toInt()
        }
    }

    /** Regional Indicator symbols U+1F1E6..U+1F1FF. */
    private fun isRegionalIndicator(cp: Int): Boolean = cp in 0x1F1E6..0x1F1FF

    /** Keycap base: #, *, 0–9. */
    private fun isKeycapBase(cp: Int): Boolean = when (cp) {
        0x23, 0x2A -> true
        in 0x30..0x39 -> true
        else -> false
    }

    /** Skin-tone modifiers: U+1F3FB..U+1F3FF (Fitzpatrick scale). */
    private fun isEmojiSkinToneModifier(cp: Int): Boolean = cp in 0x1F3FB..0x1F3FF

    /** GB9/GB9a: Extend + SpacingMark — combining marks, variation selectors, etc. */
    private fun isExtendOrSpacingMark(cp: Int): Boolean {
        // Variation Selectors
        if (cp == 0xFE0E || cp == 0xFE0F) return true
        // Combining enclosing keycap
        if (cp == 0x20E3) return true
        // Variation Selectors (FE00–FE0F)
        if (cp in 0xFE00..0xFE0F) return true
        // Variation Selectors Supplement (E0100–E01EF)
        if (cp in 0xE0100..0xE01EF) return true
        // Tag Selectors (E0020–E007F)
        if (cp in 0xE0020..0xE007F) return true
        // Zero Width Non-Joiner → Extend
        if (cp == 0x200C) return true
        // Generic: use Character.getType — NON_SPACING, COMBINING_SPACING, ENCLOSING
        val type = Character.getType(cp)
        // These general categories catch combining marks that the explicit ranges above do not
        // list.
        return type == Character.NON_SPACING_MARK.toInt() ||
               type == Character.COMBINING_SPACING_MARK.toInt() ||
               type == Character.ENCLOSING_MARK.toInt()
    }

    /**
     * Extended_Pictographic check for GB11.
     * Covers the most common emoji ranges.
     */
    private fun isExtendedPictographic(cp: Int): Boolean = when {
        // This range also covers regional indicators and skin-tone modifiers. A modifier found
        // after ZWJ, or as the first code point, counts as pictographic.
        cp in 0x1F000..0x1FAFF -> true      // Misc symbols & pictographs, etc.
        cp in 0x2600..0x26FF -> true         // Misc symbols incl. ☺ ☀
        cp in 0x2700..0x27BF -> true         // Dingbats
        cp in 0x2194..0x21AA -> true         // Arrows (some)
        cp in 0x2B00..0x2BFF -> true         // Misc symbols & arrows
        cp == 0x00A9 || cp == 0x00AE -> true // © ®
        cp == 0x203C || cp == 0x2049 -> true // ‼ ⁉
        cp == 0x2122 || cp == 0x2139 -> true // ™ ℹ
        cp in 0x25AA..0x25FE -> true         // Geometric shapes (some), incl. ▪ ▫ ▶ ◀
        cp == 0x2934 || cp == 0x2935 -> true // ⤴ ⤵
        cp == 0x3030 || cp == 0x303D -> true // 〰 〽
        cp == 0x3297 || cp == 0x3299 -> true // ㊗ ㊙
        cp in 0x2300..0x23FF -> true         // Misc Technical
        else -> false
    }

    // ────────────────────────────────────────────────────────────────────────────
    // ICU BreakIterator path
    //
    // Returns the **preceding** grapheme cluster boundary in [text]:
    //   - the index where the cluster ending *before* [text.length] began.
    //   - 0 if the entire text is a single grapheme.
    //   - null if ICU is unavailable or gives no usable boundary.
    // ────────────────────────────────────────────────────────────────────────────

    private fun tryIcuPrecedingBoundary(text: CharSequence): Int? {
        return try {
            val bi = BreakIterator.getCharacterInstance()
            // ICU receives a String copy, so its indices match the UTF-16 indices of text.
            bi.setText(text.toString())
            val end = bi.last()              // position after last char
            val prev = bi.previous()          // move to start of last grapheme
            // Empty text never reaches here because callers return early. For a single grapheme,
            // previous() yields 0.
            if (prev == BreakIterator.DONE || prev < 0 || prev >= end) null
            else prev
        } catch (_: Throwable) {
            null
        }
    }

    private fun tryIcuFollowingBoundary(text: CharSequence): Int? {
        return try {
            val bi = BreakIterator.getCharacterInstance()
            bi.setText(text.toString())
            val start = bi.first()            // position 0
            val next = bi.next()              // move to end of first grapheme
            // A first boundary of 0 or DONE gives no usable end, so null is returned.
            if (next == BreakIterator.DONE || next <= start) null
            else next
        } catch (_: Throwable) {
            null
        }
    }
}
