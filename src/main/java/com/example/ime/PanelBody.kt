/*
 * Turns the keyboard state and a target rectangle into positioned cells for the panel body. rows
 * decides whether a body exists and how many key rows tall it is. cells returns nothing when it is
 * zero and otherwise hands off to the grid or list builder. Each builder maps the model's clamped
 * scroll position to pixels by dividing the area's height by the viewport rows. Every key made
 * here lives in the PANEL_BODY zone with zero x bounds, so a cell's position comes only from its
 * rect. Focus is marked by matching entry or item ids against the one focused in state.
 */
package com.example.ime

import android.graphics.RectF
import com.example.ime.core.EmojiVirtualRow
import com.example.ime.core.InternalEditorField
import com.example.ime.core.KeyAction
import com.example.ime.core.KeySpec
import com.example.ime.core.KeyStyle
import com.example.ime.core.KeyZone
import com.example.ime.core.KeyboardMode
import com.example.ime.core.KeyboardState
import com.example.ime.core.ProductivityItemKind

/**
 * The panel body below the layout rows, for [KeyboardView]: the emoji grid's visible rows (FACES)
 * or the productivity list's visible window (CLIPBOARD), placed as cells in the body's area. A
 * cell with a key is drawn and tapped as a key ([KeyboardPanelController.onBodyTouched]); one
 * without is a section header.
 */
internal object PanelBody {
    /**
     * Id prefixes: an emoji key is EMOJI plus the entry id and a card is ITEM plus the stable id,
     * so callers can tell the two kinds of body key apart by id.
     */
    const val EMOJI = "emoji:"
    const val ITEM = "item:"

    /**
     * rect is in the same pixel space as the area passed to cells; focused is true only for the
     * cell whose id matches the focused emoji entry or list item.
     */
    class Cell(val key: KeySpec?, val label: String, val rect: RectF, val focused: Boolean = false)

    /** Height of the body in key rows; 0 when the layout rows take the whole keyboard. */
    fun rows(state: KeyboardState): Float = when {
        /**
         * FACES has a body only while the grid holds content, and CLIPBOARD only with a
         * virtualized, non-empty list; every other case gives 0, which hasFocus and cells both
         * read as no body.
         */
        state.mode == KeyboardMode.FACES && !state.facesState.gridModel.isEmpty -> state.facesState.viewportRows
        state.mode == KeyboardMode.CLIPBOARD && state.clipboardState.isUsingVirtualizedList &&
            !state.clipboardState.listModel.isEmpty -> state.clipboardState.viewportRows
        else -> 0f
    }

    /** True while the focus is on an emoji or list item instead of a key. */
    fun hasFocus(state: KeyboardState): Boolean = rows(state) > 0f && when (state.mode) {
        // The else branch stands for CLIPBOARD, since rows is above zero only in FACES or
        // CLIPBOARD.
        KeyboardMode.FACES -> state.facesState.focusedCell != null
        else -> state.clipboardState.focusedItem != null
    }

    fun cells(state: KeyboardState, area: RectF): List<Cell> {
        // Because rows is nonzero past this guard, the viewportRows that the builders divide by is
        // nonzero too.
        if (rows(state) == 0f || area.height() <= 0f) return emptyList()
        return if (state.mode == KeyboardMode.FACES) gridCells(state, area) else listCells(state, area)
    }

    /**
     * xStart, xEnd and rowIndex stay zero because each Cell carries its own rect; longPress holds
     * the favorite or pin toggle, and the spoken description falls back to the label.
     */
    private fun key(id: String, label: String, action: KeyAction, longPress: KeyAction? = null, col: Int = 0, style: KeyStyle = KeyStyle.PRIMARY,
                    subLabel: String? = null, badge: String? = null, description: String = label) =
        KeySpec(id = id, label = label, subLabel = subLabel, badge = badge, action = action, longPressAction = longPress, xStart = 0f, xEnd = 0f,
            rowIndex = 0, colIndex = col, zone = KeyZone.PANEL_BODY, style = style, contentDescription = description)

    private fun gridCells(state: KeyboardState, area: RectF): List<Cell> {
        val f = state.facesState
        val grid = f.gridModel
        // Pixel height of one scroll unit: a 300px area with 5 viewport rows gives 60px; each
        // column gets an equal share of the width.
        val unit = area.height() / f.viewportRows
        val scroll = grid.clampScrollOffset(f.scrollOffsetUnits, f.viewportRows)
        val width = area.width() / grid.columns
        val focusedId = f.focusedCell?.entry?.id
        return grid.visibleVirtualRows(scroll, f.viewportRows).flatMap { row ->
            val top = area.top + (row.topUnits - scroll) * unit
            val bottom = top + row.heightUnits * unit
            // Headers span the full width with no key; emoji rows give one cell per emoji, placed
            // by its column index.
            when (row) {
                is EmojiVirtualRow.SectionHeader -> listOf(Cell(null, row.title, RectF(area.left, top, area.right, bottom)))
                is EmojiVirtualRow.EmojiRow -> row.cells.map { cell ->
                    val value = cell.entry.sequence
                    // Tapping inserts the sequence and a long press toggles the favorite; the star
                    // badge shows when the sequence is in favoriteSet, and the description is the
                    // entry's name, not the emoji.
                    Cell(
                        key(EMOJI + cell.entry.id, value, KeyAction.InsertEmoticon(value), KeyAction.ToggleFavoriteEmoticon(value), cell.colIndex,
                            badge = if (value in f.favoriteSet) "★" else null, description = cell.entry.name),
                        value,
                        RectF(area.left + cell.colIndex * width, top, area.left + (cell.colIndex + 1) * width, bottom),
                        cell.entry.id == focusedId
                    )
                }
            }
        }
    }

    /** List rows (a "⋯" beside each opens its menu) and, when the list is longer than the body, page keys. */
    private fun listCells(state: KeyboardState, area: RectF): List<Cell> {
        val c = state.clipboardState
        val list = c.listModel
        // Each list row takes an equal slice of the height, and scrolling counts whole rows.
        val rowHeight = area.height() / c.viewportRows
        val scroll = list.clampScrollOffset(c.scrollOffsetRows, c.viewportRows)
        // When more items exist than fit, a column one row-height wide is reserved at the right
        // for page keys: with width 400 and rowHeight 50, right is 350, the card spans 0–300, its
        // menu 300–350 and the page keys 350–400.
        val paged = list.totalCount > c.viewportRows
        val right = if (paged) area.right - rowHeight else area.right
        val focusedId = c.focusedItem?.stableId
        val rows = list.visibleWindow(scroll, c.viewportRows).flatMap { (index, item) ->
            val top = area.top + (index - scroll) * rowHeight
            // QuickText rows show title and preview, clipboard rows only the preview.
            val label = if (item.kind == ProductivityItemKind.QUICKTEXT) "${item.title} · ${item.previewText}" else item.previewText
            // Exhaustive over both kinds: the insert action carries the raw content, and the long
            // press toggles the pin.
            val (insert, pin) = when (item.kind) {
                ProductivityItemKind.CLIPBOARD -> KeyAction.InsertClipboardItem(item.rawId, item.rawContent) to KeyAction.TogglePinClipboardItem(item.rawId)
                ProductivityItemKind.QUICKTEXT -> KeyAction.InsertSnippet(item.rawId, item.rawContent) to KeyAction.TogglePinQuickText(item.rawId)
            }
            // Two cells per item: the card, and a square menu key of side rowHeight just left of
            // right; only the card can be marked focused.
            listOf(
                Cell(
                    key(ITEM + item.stableId, label, insert, pin, style = KeyStyle.CLIPBOARD_CARD, subLabel = item.badgeLabel,
                        badge = if (item.isPinned) "★" else null, description = item.contentDescription),
                    label, RectF(area.left, top, right - rowHeight, top + rowHeight), item.stableId == focusedId
                ),
                Cell(key("menu:${item.stableId}", "⋯", KeyAction.OpenProductivityActionMenu(item.stableId), style = KeyStyle.DOCK), "⋯", RectF(right - rowHeight, top, right, top + rowHeight))
            )
        }
        // The two page keys split the full body height at its center, previous above and next
        // below.
        if (!paged) return rows
        return rows + listOf(
            Cell(key("page_prev", "▲", KeyAction.ClipboardPagePrev, style = KeyStyle.DOCK), "▲", RectF(right, area.top, area.right, area.centerY())),
            Cell(key("page_next", "▼", KeyAction.ClipboardPageNext, style = KeyStyle.DOCK), "▼", RectF(right, area.centerY(), area.right, area.bottom))
        )
    }

    /** What the preview bar shows while the internal editor is open. */
    fun infoText(state: KeyboardState): String? {
        // Null outside CLIPBOARD or when no internal editor is open.
        if (state.mode != KeyboardMode.CLIPBOARD) return null
        val e = state.clipboardState.internalEditor ?: return null
        // A trailing "|" marks the active field, and in search mode it always marks the content.
        fun field(field: InternalEditorField, name: String, value: String) =
            "$name: $value" + if (e.activeField == field || e.isSearchMode) "|" else ""
        return when {
            // Search mode shows only the content; otherwise the visible fields are joined, giving
            // an empty string, not null, when neither shows.
            e.isSearchMode -> field(InternalEditorField.CONTENT, "Search", e.contentText)
            else -> listOfNotNull(
                field(InternalEditorField.TITLE, "Name", e.titleText).takeIf { e.showsTitleField },
                field(InternalEditorField.CONTENT, "Text", e.contentText).takeIf { e.showsContentField }
            ).joinToString("  ·  ")
        }
    }
}
