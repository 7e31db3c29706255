/*
 * Groups catalog entries into consecutive runs by subsection and lays each run out as an optional
 * header row followed by emoji rows of at most the column count. Every row is stacked on one
 * vertical axis measured in row units. Only the companion build creates instances, and every other
 * member is a read-only query over that snapshot. Cells are found by entry id or by global order,
 * and visibleVirtualRows picks the rows that overlap a scroll window. move turns a focus direction
 * into an EmojiGridNavOutcome whose scroll offset comes from ensureCellVisible, so the caller must
 * pass the returned preferredCol and offset back in on the next call.
 */
package com.example.ime.core

import com.example.data.EmojiCatalogEntry
import com.example.data.EmoticonCategory

/**
 * Immutable 2D emoji grid model: one [EmojiGridCell] per catalog entry, with section headers
 * represented as horizontal rows. Navigation and scroll-visible rows derive from this snapshot only.
 */
class EmojiGridModel private constructor(
    val category: EmoticonCategory,
    val columns: Int,
    val virtualRows: List<EmojiVirtualRow>,
    val emojiRows: List<EmojiVirtualRow.EmojiRow>,
    val totalHeightUnits: Float,
    val totalItemCount: Int,
    private val cellByEntryId: Map<String, EmojiGridCell>,
    private val orderedEntryIds: List<String>,
) {
    /**
     * totalItemCount equals the number of entries placed by build, so this is true exactly when
     * there are no cells and no rows.
     */
    val isEmpty: Boolean get() = totalItemCount == 0

    /**
     * A null id returns null without a lookup. If two entries share an id, the later cell replaces
     * the earlier one in the map.
     */
    fun findCellByEntryId(entryId: String?): EmojiGridCell? =
        entryId?.let { cellByEntryId[it] }

    /**
     * Returns null only for an empty grid, since build never creates a row without cells.
     */
    fun firstCell(): EmojiGridCell? = emojiRows.firstOrNull()?.cells?.firstOrNull()

    fun cellAtGlobalIndex(index: Int): EmojiGridCell? {
        if (orderedEntryIds.isEmpty()) return null
        // Out-of-range indexes clamp instead of failing: with 25 entries, -3 gives the first entry
        // and 99 gives the 25th.
        val clamped = index.coerceIn(0, orderedEntryIds.lastIndex)
        return cellByEntryId[orderedEntryIds[clamped]]
    }

    /**
     * Tries the preferred id first, then the clamped fallback index, then the first cell, so any
     * non-empty grid yields a cell.
     */
    fun resolveValidCell(preferredEntryId: String?, fallbackIndex: Int = 0): EmojiGridCell? {
        if (isEmpty) return null
        findCellByEntryId(preferredEntryId)?.let { return it }
        cellAtGlobalIndex(fallbackIndex)?.let { return it }
        return firstCell()
    }

    /**
     * With totalHeightUnits 5.92 and a viewport of 3.65 rows the maximum is 2.27. A grid shorter
     * than the viewport gives 0.
     */
    fun maxScrollOffset(viewportRows: Float): Float =
        (totalHeightUnits - viewportRows).coerceAtLeast(0f)

    fun clampScrollOffset(offsetUnits: Float, viewportRows: Float): Float =
        offsetUnits.coerceIn(0f, maxScrollOffset(viewportRows))

    /**
     * Relies on build appending rows in ascending topUnits order, so the loop can stop at the
     * first row that starts below the viewport. Rows that only touch an edge are excluded.
     */
    fun visibleVirtualRows(scrollOffsetUnits: Float, viewportRows: Float): List<EmojiVirtualRow> {
        if (virtualRows.isEmpty() || viewportRows <= 0f) return emptyList()
        val viewTop = clampScrollOffset(scrollOffsetUnits, viewportRows)
        val viewBottom = viewTop + viewportRows
        val visible = ArrayList<EmojiVirtualRow>(virtualRows.size.coerceAtMost(10))
        for (row in virtualRows) {
            if (row.bottomUnits <= viewTop) continue
            if (row.topUnits >= viewBottom) break
            visible += row
        }
        return visible
    }

    /**
     * Scroll minimally so [cell] is visible within the viewport ([currentScrollUnits] shifted only when needed).
     * Non-first rows scroll their own row bounds into view; the first row in a subsection also reveals its
     * preceding header when the header was cut off.
     */
    fun ensureCellVisible(
        cell: EmojiGridCell,
        currentScrollUnits: Float,
        viewportRows: Float,
    ): Float {
        // An unknown row index leaves the scroll position unchanged apart from clamping.
        val row = emojiRows.getOrNull(cell.emojiRowIndex) ?: return clampScrollOffset(currentScrollUnits, viewportRows)
        var next = clampScrollOffset(currentScrollUnits, viewportRows)
        // precedingHeaderTopUnits is null when headers are off, and then the row's own top is
        // used.
        val desiredTop = if (row.isFirstRowInSubsection && row.precedingHeaderTopUnits != null) {
            row.precedingHeaderTopUnits
        } else {
            row.topUnits
        }
        when {
            // With a header at 0 and a first row spanning 0.46 to 1.46 at scroll 1.0, the offset
            // becomes 0 so the header shows. For a row spanning 4.38 to 5.38 at scroll 0 with a
            // 3.65-row viewport, the offset becomes 1.73. The top check wins if both apply.
            desiredTop < next -> next = desiredTop
            row.bottomUnits > next + viewportRows -> next = row.bottomUnits - viewportRows
        }
        return clampScrollOffset(next, viewportRows)
    }

    fun move(
        currentEntryId: String?,
        preferredCol: Int,
        direction: FocusDirection,
        currentScrollUnits: Float,
        viewportRows: Float,
    ): EmojiGridNavOutcome {
        if (isEmpty) return EmojiGridNavOutcome.ExitToCategoryTabs
        // A missing or null current id falls back to the first cell, so focus re-enters the grid
        // instead of exiting.
        val current = findCellByEntryId(currentEntryId) ?: firstCell() ?: return EmojiGridNavOutcome.ExitToCategoryTabs
        val currentRow = emojiRows.getOrNull(current.emojiRowIndex) ?: return EmojiGridNavOutcome.NoChange

        return when (direction) {
            FocusDirection.LEFT -> {
                // Horizontal moves never wrap to another row, and they reset preferredCol to the
                // new column.
                if (current.colIndex > 0) {
                    val target = currentRow.cells[current.colIndex - 1]
                    EmojiGridNavOutcome.FocusedCell(
                        cell = target,
                        preferredCol = target.colIndex,
                        nextScrollOffsetUnits = ensureCellVisible(target, currentScrollUnits, viewportRows),
                    )
                } else {
                    EmojiGridNavOutcome.NoChange
                }
            }
            FocusDirection.RIGHT -> {
                if (current.colIndex < currentRow.cells.lastIndex) {
                    val target = currentRow.cells[current.colIndex + 1]
                    EmojiGridNavOutcome.FocusedCell(
                        cell = target,
                        preferredCol = target.colIndex,
                        nextScrollOffsetUnits = ensureCellVisible(target, currentScrollUnits, viewportRows),
                    )
                } else {
                    EmojiGridNavOutcome.NoChange
                }
            }
            FocusDirection.UP -> {
                // Moving up from the top emoji row leaves the grid for the category tabs; header
                // rows are never focus targets.
                if (current.emojiRowIndex == 0) {
                    EmojiGridNavOutcome.ExitToCategoryTabs
                } else {
                    val prevRow = emojiRows[current.emojiRowIndex - 1]
                    // preferredCol is returned unchanged so that a short row does not lose the
                    // column. With 7 columns, moving down from column 6 into a 3-cell row lands on
                    // column 2, and moving down again into a full row returns to column 6.
                    val targetCol = preferredCol.coerceIn(0, prevRow.cells.lastIndex)
                    val target = prevRow.cells[targetCol]
                    EmojiGridNavOutcome.FocusedCell(
                        cell = target,
                        preferredCol = preferredCol,
                        nextScrollOffsetUnits = ensureCellVisible(target, currentScrollUnits, viewportRows),
                    )
                }
            }
            FocusDirection.DOWN -> {
                // Moving down from the last row stays put instead of exiting.
                if (current.emojiRowIndex < emojiRows.lastIndex) {
                    val nextRow = emojiRows[current.emojiRowIndex + 1]
                    val targetCol = preferredCol.coerceIn(0, nextRow.cells.lastIndex)
                    val target = nextRow.cells[targetCol]
                    EmojiGridNavOutcome.FocusedCell(
                        cell = target,
                        preferredCol = preferredCol,
                        nextScrollOffsetUnits = ensureCellVisible(target, currentScrollUnits, viewportRows),
                    )
                } else {
                    EmojiGridNavOutcome.NoChange
                }
            }
        }
    }

    /** First emoji cell at the logical viewport start, falling back to the grid's first cell. */
    fun findFirstVisibleCell(
        scrollOffsetUnits: Float,
        viewportRows: Float,
    ): EmojiGridCell? {
        val visible = visibleVirtualRows(scrollOffsetUnits, viewportRows)
            .filterIsInstance<EmojiVirtualRow.EmojiRow>()
        // Header rows are dropped. An empty result, for example when viewportRows is not positive,
        // falls back to the grid's first cell.
        return visible.firstOrNull()?.cells?.firstOrNull() ?: firstCell()
    }

    companion object {
        /** Default columns for compact phone layouts. */
        const val DEFAULT_COMPACT_COLUMNS = 7

        /** Default columns for TV/expanded layouts. */
        const val DEFAULT_TV_COLUMNS = 10

        /**
         * Every top, height and scroll offset in this model is measured in these units.
         */
        const val EMOJI_ROW_HEIGHT_UNITS = 1f

        /** Height of a subsection header row, smaller than an emoji row. */
        const val SECTION_HEADER_HEIGHT_UNITS = 0.46f

        const val DEFAULT_VIEWPORT_ROWS = 3.65f

        /**
         * Built through build with no entries, so it has no rows and zero height.
         */
        val EMPTY = build(
            category = EmoticonCategory.FACES_PEOPLE,
            entries = emptyList(),
            columns = DEFAULT_TV_COLUMNS,
            showSubsectionHeaders = false,
        )

        fun build(
            category: EmoticonCategory,
            entries: List<EmojiCatalogEntry>,
            columns: Int = DEFAULT_TV_COLUMNS,
            showSubsectionHeaders: Boolean = category.isPrimaryBrowseCategory,
        ): EmojiGridModel {
            // Column counts outside the range are clamped, so 20 becomes 14 and 2 becomes 4.
            val safeCols = columns.coerceIn(4, 14)
            if (entries.isEmpty()) {
                return EmojiGridModel(
                    category = category,
                    columns = safeCols,
                    virtualRows = emptyList(),
                    emojiRows = emptyList(),
                    totalHeightUnits = 0f,
                    totalItemCount = 0,
                    cellByEntryId = emptyMap(),
                    orderedEntryIds = emptyList(),
                )
            }

            val virtualRows = ArrayList<EmojiVirtualRow>()
            val emojiRows = ArrayList<EmojiVirtualRow.EmojiRow>()
            val cellById = LinkedHashMap<String, EmojiGridCell>(entries.size)
            val orderedIds = ArrayList<String>(entries.size)
            val groups = ArrayList<Pair<String, MutableList<EmojiCatalogEntry>>>()

            // Only adjacent entries merge into a group, so a subsection that reappears later
            // starts a new group with its own header. A blank subsection takes the category label.
            for (entry in entries) {
                val sub = entry.subsection.ifBlank { category.label }
                val last = groups.lastOrNull()
                if (last == null || last.first != sub) {
                    groups += sub to mutableListOf(entry)
                } else {
                    last.second += entry
                }
            }

            // Running top of the next row. Its final value becomes totalHeightUnits.
            var cursorUnits = 0f
            var globalIdx = 0
            var emojiRowIdx = 0
            for ((subsectionTitle, groupEntries) in groups) {
                var headerTop: Float? = null
                if (showSubsectionHeaders) {
                    // Stays null when headers are off, so no emoji row records a header position.
                    headerTop = cursorUnits
                    virtualRows += EmojiVirtualRow.SectionHeader(
                        title = subsectionTitle,
                        itemCount = groupEntries.size,
                        topUnits = cursorUnits,
                        heightUnits = SECTION_HEADER_HEIGHT_UNITS,
                    )
                    cursorUnits += SECTION_HEADER_HEIGHT_UNITS
                }
                var firstRowInSub = true
                var chunkStart = 0
                while (chunkStart < groupEntries.size) {
                    // With 17 entries and 7 columns, the chunks are 0 to 7, 7 to 14 and 14 to 17,
                    // giving rows of 7, 7 and 3 cells.
                    val chunkEnd = (chunkStart + safeCols).coerceAtMost(groupEntries.size)
                    val rowCells = ArrayList<EmojiGridCell>(chunkEnd - chunkStart)
                    var col = 0
                    for (i in chunkStart until chunkEnd) {
                        val entry = groupEntries[i]
                        val cell = EmojiGridCell(
                            entry = entry,
                            emojiRowIndex = emojiRowIdx,
                            colIndex = col,
                            globalItemIndex = globalIdx,
                        )
                        rowCells += cell
                        cellById[entry.id] = cell
                        // Records placement order for cellAtGlobalIndex. A duplicate id appears
                        // here twice, but both positions resolve to the later cell.
                        orderedIds += entry.id
                        globalIdx++
                        col++
                    }
                    val row = EmojiVirtualRow.EmojiRow(
                        emojiRowIndex = emojiRowIdx,
                        subsection = subsectionTitle,
                        cells = rowCells,
                        isFirstRowInSubsection = firstRowInSub,
                        precedingHeaderTopUnits = if (firstRowInSub) headerTop else null,
                        topUnits = cursorUnits,
                        heightUnits = EMOJI_ROW_HEIGHT_UNITS,
                    )
                    virtualRows += row
                    emojiRows += row
                    // With headers on, groups of 17 and 5 entries at 7 columns give 0.46 + 3 +
                    // 0.46 + 1 = 4.92 units.
                    cursorUnits += EMOJI_ROW_HEIGHT_UNITS
                    emojiRowIdx++
                    firstRowInSub = false
                    chunkStart = chunkEnd
                }
            }

            return EmojiGridModel(
                category = category,
                columns = safeCols,
                virtualRows = virtualRows,
                emojiRows = emojiRows,
                totalHeightUnits = cursorUnits,
                totalItemCount = globalIdx,
                cellByEntryId = cellById,
                orderedEntryIds = orderedIds,
            )
        }
    }
}
