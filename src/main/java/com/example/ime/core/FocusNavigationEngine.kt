/*
 * Moves keyboard focus one step in a direction across rows of keys and reports the new key id with
 * a horizontal anchor for the next move. move resolves the current key's row and column, then
 * steps sideways within that row or picks the best-matching key in the neighbouring row through
 * findBestKeyInRow. Vertical steps return the anchor unchanged, so a caller that feeds it back
 * keeps a steady column over repeated up and down presses. computeReachableKeyIds replays move
 * from the default key to collect every key that focus can reach.
 */
package com.example.ime.core

import kotlin.math.abs

/**
 * Directional focus policy for keyboard layouts.
 * Horizontal navigation wraps row edges by default. Vertical wrap is optional and
 * disabled by default.
 */
object FocusNavigationEngine {
    fun move(
        layout: KeyboardLayoutSpec,
        currentKeyId: String?,
        direction: FocusDirection,
        preferredX: Float?,
        circularHorizontal: Boolean = true,
        circularVertical: Boolean = false
    ): FocusNavigationResult {
        // Empty rows are dropped so the row and column indexes below never point into an empty
        // list; if none remain, the default id comes back with an anchor of 0.5f.
        val rows = layout.rows.filter { it.isNotEmpty() }
        if (rows.isEmpty()) return FocusNavigationResult(layout.defaultFocusKeyId, 0.5f)

        // Falls back from the given id to the default focus key, then to the first key of the
        // first row, so a null or unknown id still has a starting point.
        val current = layout.findById(currentKeyId)
            ?: layout.findById(layout.defaultFocusKeyId)
            ?: rows.first().first()
        // If the key sits in no remaining row, row 0 is used; the column lookup below falls back
        // to 0 the same way.
        val rowIndex = rows.indexOfFirst { row -> row.any { it.id == current.id } }
            .takeIf { it >= 0 }
            ?: 0
        val currentRow = rows[rowIndex]
        val columnIndex = currentRow.indexOfFirst { it.id == current.id }.takeIf { it >= 0 } ?: 0
        // Only vertical moves aim at this anchor; horizontal moves return the new key's own center
        // instead.
        val anchorX = preferredX ?: current.xCenter

        return when (direction) {
            FocusDirection.LEFT -> {
                val key = when {
                    columnIndex > 0 -> currentRow[columnIndex - 1]
                    // At the row edge with wrapping on, focus jumps to the opposite end; with
                    // wrapping off it stays on the current key.
                    circularHorizontal -> currentRow.last()
                    else -> current
                }
                FocusNavigationResult(key.id, key.xCenter)
            }

            FocusDirection.RIGHT -> {
                val key = when {
                    columnIndex < currentRow.lastIndex -> currentRow[columnIndex + 1]
                    circularHorizontal -> currentRow.first()
                    else -> current
                }
                FocusNavigationResult(key.id, key.xCenter)
            }

            FocusDirection.UP -> {
                // At the top edge without vertical wrap, the early return keeps both focus and
                // anchor unchanged.
                val targetRowIndex = when {
                    rowIndex > 0 -> rowIndex - 1
                    circularVertical -> rows.lastIndex
                    else -> return FocusNavigationResult(current.id, anchorX)
                }
                val target = findBestKeyInRow(rows[targetRowIndex], anchorX, current)
                FocusNavigationResult(target.id, anchorX)
            }

            FocusDirection.DOWN -> {
                val targetRowIndex = when {
                    rowIndex < rows.lastIndex -> rowIndex + 1
                    circularVertical -> 0
                    else -> return FocusNavigationResult(current.id, anchorX)
                }
                val target = findBestKeyInRow(rows[targetRowIndex], anchorX, current)
                FocusNavigationResult(target.id, anchorX)
            }
        }
    }

    private fun findBestKeyInRow(
        targetRow: List<KeySpec>,
        anchorX: Float,
        fromKey: KeySpec
    ): KeySpec {
        // Prefer a key spanning the anchor; otherwise the nearest center, with a small
        // penalty for keys in a different zone.
        return targetRow.firstOrNull { anchorX in it.xStart..it.xEnd }
            ?: targetRow.minBy { key ->
                val zonePenalty = if (key.zone == fromKey.zone) 0f else 0.015f
                // Example: with anchor 0.50, a key in another zone centered at 0.49 scores 0.025
                // and a same-zone key at 0.52 scores 0.02, so the farther key wins; on a tie minBy
                // keeps the first.
                abs(key.xCenter - anchorX) + zonePenalty
            }
    }

    /**
     * Breadth-first walk from the default focus key, or from the layout's first key when that id
     * is unknown, trying every FocusDirection from each key with its own center as anchor; it
     * returns an empty set when no start key exists.
     */
    fun computeReachableKeyIds(
        layout: KeyboardLayoutSpec,
        circularHorizontal: Boolean = true,
        circularVertical: Boolean = false
    ): Set<String> {
        // Insertion-ordered, so the result lists keys in discovery order.
        val visited = linkedSetOf<String>()
        val queue = ArrayDeque<String>()
        val start = layout.findById(layout.defaultFocusKeyId)?.id
            ?: layout.allKeys().firstOrNull()?.id
            ?: return emptySet()

        visited += start
        queue += start
        while (queue.isNotEmpty()) {
            val currentId = queue.removeFirst()
            // Ids that match no key stay in the result but are not expanded.
            val current = layout.findById(currentId) ?: continue
            FocusDirection.entries.forEach { direction ->
                val next = move(
                    layout = layout,
                    currentKeyId = currentId,
                    direction = direction,
                    preferredX = current.xCenter,
                    circularHorizontal = circularHorizontal,
                    circularVertical = circularVertical
                ).nextKeyId
                // add returns false for ids already seen, so each key is queued once and the loop
                // ends.
                if (visited.add(next)) queue += next
            }
        }
        return visited
    }
}
