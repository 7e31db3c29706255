/*
 * Wraps a fixed list of rows with id lookup, scroll math in row units, and UP/DOWN focus moves.
 * The id-to-index map is built once at construction, so the model reflects a single snapshot of
 * the items. move resolves the current row through resolveValidItem, steps one index, and asks
 * ensureIndexVisible for a new offset. That offset is bounded by clampScrollOffset and
 * maxScrollOffset. Every scroll method treats a viewport below one row as exactly one row.
 */
package com.example.ime.core

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Minimal index/virtualization math for a fixed-height row list.
 *
 * This class is intentionally UI-toolkit agnostic.
 */
class ProductivityListModel(
    val items: List<ProductivityListItem>
) {
    /**
     * associate keeps the last pair for a repeated key, so if two items share a stableId, lookups
     * return the later row's index.
     */
    private val indexById: Map<String, Int> =
        items.withIndex().associate { (index, item) -> item.stableId to index }

    val totalCount: Int
        get() = items.size

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun indexOfId(stableId: String?): Int {
        if (stableId == null) return -1
        return indexById[stableId] ?: -1
    }

    fun findById(stableId: String?): ProductivityListItem? {
        val idx = indexOfId(stableId)
        return if (idx >= 0) items[idx] else null
    }

    /**
     * Returns null only for an empty list. Otherwise an unknown or null id falls back to a clamped
     * index: with 3 items and fallbackIndex 9, the result is row 2.
     */
    fun resolveValidItem(
        preferredId: String?,
        fallbackIndex: Int = 0
    ): Pair<Int, ProductivityListItem>? {
        if (items.isEmpty()) return null

        val exactIdx = indexOfId(preferredId)
        if (exactIdx >= 0) return exactIdx to items[exactIdx]

        val safeIdx = fallbackIndex.coerceIn(0, items.lastIndex)
        return safeIdx to items[safeIdx]
    }

    /**
     * With 10 items and a 4.2-row viewport the maximum offset is 5.8. When the viewport is taller
     * than the list, the maximum is 0.
     */
    fun maxScrollOffset(viewportRows: Float): Float {
        val safeViewport = viewportRows.coerceAtLeast(1f)
        return (items.size.toFloat() - safeViewport).coerceAtLeast(0f)
    }

    fun clampScrollOffset(
        offsetRows: Float,
        viewportRows: Float
    ): Float = offsetRows.coerceIn(0f, maxScrollOffset(viewportRows))

    fun ensureIndexVisible(
        index: Int,
        currentScrollRows: Float,
        viewportRows: Float
    ): Float {
        if (items.isEmpty()) return 0f

        val safeIdx = index.coerceIn(0, items.lastIndex)
        val safeViewport = viewportRows.coerceAtLeast(1f)
        val clamped = clampScrollOffset(currentScrollRows, safeViewport)

        val top = safeIdx.toFloat()
        val bottom = top + 1f

        // Example: viewport 4.2, scroll 0, index 5. The row's bottom edge is 6, which is past 4.2,
        // so the offset becomes 1.8 and the row sits at the bottom. A row above the view becomes
        // the first visible row instead.
        val next = when {
            top < clamped -> top
            bottom > clamped + safeViewport -> bottom - safeViewport
            else -> clamped
        }

        return clampScrollOffset(next, safeViewport)
    }

    fun visibleWindow(
        scrollOffsetRows: Float,
        viewportRows: Float,
        bufferRows: Int = 1
    ): List<IndexedValue<ProductivityListItem>> {
        if (items.isEmpty()) return emptyList()

        val safeViewport = viewportRows.coerceAtLeast(1f)
        val clamped = clampScrollOffset(scrollOffsetRows, safeViewport)

        // Example: offset 1.8, viewport 4.2, buffer 1. first is floor(1.8) − 1 = 0, and
        // lastExclusive is ceil(6.0) + 1 = 7, capped at the item count.
        val first = (floor(clamped).toInt() - bufferRows).coerceAtLeast(0)
        val lastExclusive = (ceil(clamped + safeViewport).toInt() + bufferRows)
            .coerceAtMost(items.size)

        // Catches an inverted range, such as one produced by a negative bufferRows.
        if (first >= lastExclusive) return emptyList()

        val out = ArrayList<IndexedValue<ProductivityListItem>>(lastExclusive - first)
        for (i in first until lastExclusive) {
            out += IndexedValue(i, items[i])
        }
        return out
    }

    /**
     * Row navigation semantics.
     *
     * - LEFT/RIGHT intentionally do nothing in the list.
     * - UP on first row exits to the top controls.
     */
    fun move(
        currentItemId: String?,
        direction: FocusDirection,
        currentScrollRows: Float,
        viewportRows: Float
    ): ProductivityListNavOutcome {
        if (items.isEmpty()) {
            return ProductivityListNavOutcome.ExitToTopControls
        }

        // A null or unknown current id resolves to row 0. From there UP exits and DOWN focuses row
        // 1.
        val (currentIdx, _) = resolveValidItem(currentItemId, fallbackIndex = 0)
            ?: return ProductivityListNavOutcome.ExitToTopControls

        return when (direction) {
            FocusDirection.UP -> {
                if (currentIdx <= 0) {
                    ProductivityListNavOutcome.ExitToTopControls
                } else {
                    val nextIdx = currentIdx - 1
                    val nextScroll = ensureIndexVisible(nextIdx, currentScrollRows, viewportRows)
                    ProductivityListNavOutcome.FocusedItem(items[nextIdx], nextIdx, nextScroll)
                }
            }

            FocusDirection.DOWN -> {
                if (currentIdx >= items.lastIndex) {
                    ProductivityListNavOutcome.NoChange
                } else {
                    val nextIdx = currentIdx + 1
                    val nextScroll = ensureIndexVisible(nextIdx, currentScrollRows, viewportRows)
                    ProductivityListNavOutcome.FocusedItem(items[nextIdx], nextIdx, nextScroll)
                }
            }

            FocusDirection.LEFT,
            FocusDirection.RIGHT -> ProductivityListNavOutcome.NoChange
        }
    }

    companion object {
        /**
         * Shared empty model, for which move always returns ExitToTopControls.
         */
        val EMPTY = ProductivityListModel(emptyList())

        const val DEFAULT_VIEWPORT_ROWS = 4.2f
    }
}
