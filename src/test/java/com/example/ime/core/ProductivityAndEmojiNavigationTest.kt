/*
 * Checks two focus models as plain logic, with no Android view: the emoji grid that
 * EmojiGridModel.build lays out in sections of fixed columns, and the productivity list that
 * ProductivitySearchEngine.buildListModel filters and orders. Each test builds a model once from
 * in-memory data. It then calls move with the focused id, a direction, the current scroll offset
 * and a viewport size. The outcome is NoChange at a side or bottom edge, an exit outcome when UP
 * leaves the first row, or the newly focused cell or item with the scroll offset the view should
 * take next.
 */
package com.example.ime.core

import com.example.data.ClipboardEntry
import com.example.data.ClipboardTab
import com.example.data.EmojiCatalogEntry
import com.example.data.EmoticonCategory
import com.example.data.ProductivitySortOrder
import com.example.data.QuickTextCategory
import com.example.data.QuickTextSnippet
import com.example.ime.core.FocusDirection.DOWN
import com.example.ime.core.FocusDirection.LEFT
import com.example.ime.core.FocusDirection.RIGHT
import com.example.ime.core.FocusDirection.UP
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductivityAndEmojiNavigationTest {

    @Test
    fun emojiGridMovesByRowsKeepsTheColumnAndScrollsHeadersIntoView() {
        // Entries differ only in id and subcategory, so the subcategory alone splits them into
        // sections.
        fun entry(id: String, sub: String) = EmojiCatalogEntry(id, "\uD83D\uDE00", id, EmoticonCategory.FACES_PEOPLE, sub, 0)
        // With four columns, Smileys fills rows s0-s3 and s4-s7 plus a short row holding only s8,
        // and Hands is one row h0-h2.
        val entries = (0 until 9).map { entry("s$it", "Smileys") } + (0 until 3).map { entry("h$it", "Hands") }
        val grid = EmojiGridModel.build(EmoticonCategory.FACES_PEOPLE, entries, columns = 4)
        val viewport = 3.65f
        // Every move uses the same viewport height, given in the same units as the scroll offsets.
        fun move(from: String, col: Int, dir: FocusDirection, scroll: Float = 0f) = grid.move(from, col, dir, scroll, viewport)
        // Casts the outcome, so any other outcome kind fails the test with a cast error.
        fun cell(outcome: EmojiGridNavOutcome) = (outcome as EmojiGridNavOutcome.FocusedCell)

        // The index counts entries only, not headers or rows: h0 follows the nine Smileys, so its
        // index is 9.
        assertEquals(9, grid.findCellByEntryId("h0")?.globalItemIndex)
        // s3 sits in the last of the four columns and s4 in the first, so sideways moves stop at
        // the row's edge instead of wrapping.
        assertEquals(EmojiGridNavOutcome.NoChange, move("s3", 3, RIGHT))
        assertEquals(EmojiGridNavOutcome.NoChange, move("s4", 0, LEFT))
        // UP from the first row leaves the grid for the category tabs.
        assertEquals(EmojiGridNavOutcome.ExitToCategoryTabs, move("s1", 1, UP))
        assertEquals("s7", cell(move("s3", 3, DOWN)).cell.entry.id)
        // The short row takes its last cell but the remembered column survives it.
        val short = cell(move("s7", 3, DOWN))
        assertEquals("s8" to 3, short.cell.entry.id to short.preferredCol)
        // From s8, DOWN with the remembered column 3 enters a Hands row of only three cells, so it
        // lands on the last one, h2.
        val hands = cell(move("s8", short.preferredCol, DOWN))
        assertEquals("h2", hands.cell.entry.id)
        // The expected offset puts the Hands row's bottom edge, at 4.92 units, at the viewport's
        // bottom: 4.92 - 3.65 = 1.27.
        assertEquals(4.92f - viewport, hands.nextScrollOffsetUnits, 0.001f)
        // Going back up from the short row with column 3 remembered returns to s7, not to the
        // column s8 itself sits in.
        assertEquals("s7", cell(move("s8", 3, UP, hands.nextScrollOffsetUnits)).cell.entry.id)
        // Moving onto a section's first row brings its header into view too.
        assertEquals(0f, cell(move("s4", 0, UP, 1f)).nextScrollOffsetUnits, 0.001f)
    }

    @Test
    fun productivityListFiltersSortsAndMovesRowByRow() {
        // Last use orders c1 (300), c2 (200), c3 (100); creation time would order c2, c1, c3; only
        // c2 is pinned.
        val clips = listOf(
            ClipboardEntry("c1", "http://portal.example/get.php", createdAtMs = 100, lastUsedAtMs = 300),
            ClipboardEntry("c2", "00:1A:79:AA:BB:CC", createdAtMs = 200, lastUsedAtMs = 200, isPinned = true),
            ClipboardEntry("c3", "hello world", createdAtMs = 50, lastUsedAtMs = 100)
        )
        val snippets = listOf(
            QuickTextSnippet("q1", "Portal", "http://portal.example", orderIndex = 1, categoryId = "srv"),
            QuickTextSnippet("q2", "Box MAC", "00:1A:79:00:00:01", orderIndex = 0, categoryId = "mac", isPinned = true)
        )
        val categories = listOf(QuickTextCategory("srv", "Servers"), QuickTextCategory("mac", "MAC Addresses"))
        // Wraps buildListModel with the default sort; the two unnamed Boolean arguments stay as
        // given, and "__all__" selects every category.
        fun ids(tab: ClipboardTab, query: String = "", category: String = "__all__", clipsAllowed: Boolean = true) =
            ProductivitySearchEngine.buildListModel(
                tab, clips, snippets, categories, category, false, query, ProductivitySortOrder.DEFAULT, clipsAllowed, true
            ).items.map { it.stableId }

        // RECENT follows last use, c1, c2, c3, so the pin does not lift c2 on this tab.
        assertEquals(listOf("clip_c1", "clip_c2", "clip_c3"), ids(ClipboardTab.RECENT))
        // The query is trimmed and matched without regard to case: PORTAL finds c1 by its text and
        // q1 by its title.
        assertEquals(listOf("clip_c1", "qt_q1"), ids(ClipboardTab.ALL, query = "  PORTAL "))
        // Only q2's category name, MAC Addresses, contains this word, so category names are
        // searched too.
        assertEquals(listOf("qt_q2"), ids(ClipboardTab.ALL, query = "addresses"))
        assertEquals(listOf("qt_q2"), ids(ClipboardTab.SNIPPETS, category = "mac"))
        // Without clips, pinned q2 stays ahead of q1.
        assertEquals(listOf("qt_q2", "qt_q1"), ids(ClipboardTab.ALL, clipsAllowed = false))

        val all = ProductivitySearchEngine.buildListModel(
            ClipboardTab.ALL, clips, snippets, categories, "__all__", false, "", ProductivitySortOrder.DEFAULT, true, true
        )
        // ALL puts pinned items first, c2 then q2, then the clips by last use, then the unpinned
        // snippet.
        assertEquals(listOf("clip_c2", "qt_q2", "clip_c1", "clip_c3", "qt_q1"), all.items.map { it.stableId })
        val viewport = ProductivityListModel.DEFAULT_VIEWPORT_ROWS
        // UP from the first item exits to the controls above; DOWN from the last item and any
        // RIGHT move give NoChange.
        assertEquals(ProductivityListNavOutcome.ExitToTopControls, all.move("clip_c2", UP, 0f, viewport))
        assertEquals(ProductivityListNavOutcome.NoChange, all.move("qt_q1", DOWN, 0.8f, viewport))
        assertEquals(ProductivityListNavOutcome.NoChange, all.move("clip_c1", RIGHT, 0f, viewport))
        val last = all.move("clip_c3", DOWN, 0f, viewport) as ProductivityListNavOutcome.FocusedItem
        assertEquals("qt_q1" to 4, last.item.stableId to last.index)
        // Five rows end at 5.0, so an offset of 5 minus the viewport brings row 4's bottom to the
        // viewport's bottom.
        assertEquals(5f - viewport, last.nextScrollOffsetRows, 0.001f)
        val next = all.move("clip_c2", DOWN, 0.8f, viewport) as ProductivityListNavOutcome.FocusedItem
        assertEquals("qt_q2", next.item.stableId)
        // Row 1 needs no scrolling under offset 0.8, so the same offset comes back.
        assertEquals(0.8f, next.nextScrollOffsetRows, 0.001f)
    }
}
