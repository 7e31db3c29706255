package com.example.ime.core

/**
 * Single row model for the unified QuickText + Clipboard list.
 *
 * - `previewText` is bounded and single-line
 * - `rawContent` is the full retrieval payload
 * - `stableId` identifies the row across list refreshes
 */
data class ProductivityListItem(
    val stableId: String,
    val rawId: String,
    val kind: ProductivityItemKind,
    val title: String,
    val previewText: String,
    val rawContent: String,
    val badgeLabel: String,
    val categoryId: String? = null,
    val isPinned: Boolean = false,
    val createdAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
    val orderIndex: Int = 0
) {
    /** TalkBack announcement for the row shell. */
    val contentDescription: String 
        get() = when (kind) {
            ProductivityItemKind.QUICKTEXT -> "QuickText $title in $badgeLabel"
            ProductivityItemKind.CLIPBOARD -> "Clipboard $badgeLabel entry"
        }

    companion object {
        /** Truncation bound for preview rows. */
        const val MAX_PREVIEW_CHARS = 96

        /**
         * Prefixes keep clipboard and QuickText ids distinct when both kinds share one list and
         * one id map.
         */
        fun clipboardStableId(entryId: String): String = "clip_$entryId"

        fun quickTextStableId(snippetId: String): String = "qt_$snippetId"

        /**
         * Bounded, single-line preview derived from potentially huge content.
         *
         * We never split entire body strings into memory as a complete line list.
         * Instead we stream-copy only a small prefix and apply whitespace normalization there.
         */
        fun makeBoundedSingleLinePreview(
            raw: String,
            maxChars: Int = MAX_PREVIEW_CHARS
        ): String {
            if (raw.isEmpty()) return ""

            // The extra slot holds the appended ellipsis.
            val out = StringBuilder(minOf(raw.length, maxChars + 1))
            var prevSpace = false
            var count = 0

            for (ch in raw) {
                val mapped = when (ch) {
                    '\n', '\r', '\t' -> ' '
                    else -> ch
                }

                if (mapped == ' ') {
                    // Leading whitespace is dropped and runs of whitespace collapse to one space,
                    // e.g. "  a\n\tb" gives "a b".
                    if (!prevSpace && out.isNotEmpty()) {
                        out.append(' ')
                        count++
                        prevSpace = true
                    }
                } else {
                    out.append(mapped)
                    count++
                    prevSpace = false
                }

                // Collapsed spaces do not count. The ellipsis is added once count reaches
                // maxChars, even if raw has no characters left.
                if (count >= maxChars) {
                    out.append('…')
                    break
                }
            }

            // Removes a trailing space left when the loop ends on whitespace without truncating.
            return out.toString().trim()
        }
    }
}
