package com.example.ime.core

/** One row in the flat emoji list — a subsection header band or a grid body row. */
sealed class EmojiVirtualRow {
    abstract val topUnits: Float
    abstract val heightUnits: Float
    /**
     * Exclusive bottom edge of the row in layout units; for example, a row with top 2.5 and height
     * 1.0 ends at 3.5.
     */
    val bottomUnits: Float get() = topUnits + heightUnits

    data class SectionHeader(
        val title: String,
        val itemCount: Int,
        override val topUnits: Float,
        override val heightUnits: Float,
    ) : EmojiVirtualRow()

    data class EmojiRow(
        val emojiRowIndex: Int,
        val subsection: String,
        val cells: List<EmojiGridCell>,
        val isFirstRowInSubsection: Boolean,
        val precedingHeaderTopUnits: Float?,
        override val topUnits: Float,
        override val heightUnits: Float,
    ) : EmojiVirtualRow()
}
