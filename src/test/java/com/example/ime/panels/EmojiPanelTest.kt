/*
 * Drives the emoji panel through ImeRig with taps, long taps and D-pad keys. It then checks the
 * text committed to the field, the keyboard mode, the panel's grid and focus, and the recents and
 * favourites held by EmoticonRepository. Each test first runs dropRepositorySingletons. Where the
 * repository changes after an action, the test awaits the new state instead of reading it at once.
 */
package com.example.ime.panels

import android.text.InputType
import android.view.KeyEvent
import com.example.data.EmoticonRepository
import com.example.data.dropRepositorySingletons
import com.example.ime.ImeRig
import com.example.ime.core.KeyboardMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiPanelTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    /**
     * Fetched through getInstance from the rig's activity on each access.
     */
    private val ImeRig.emoticons get() = EmoticonRepository.getInstance(activity)
    /**
     * Flattens the grid's rows, in order, into one list of emoji sequences for comparison with
     * expected lists.
     */
    private val ImeRig.gridSequences get() = state.facesState.gridModel.emojiRows.flatMap { row -> row.cells.map { it.entry.sequence } }

    @Test
    fun emojiFromACategoryIsInsertedFoundInRecentAndMadeAFavouriteByLongPress() {
        val rig = ImeRig()
        rig.tap("edit_faces")
        assertEquals(KeyboardMode.FACES, rig.state.mode)
        rig.tap("faces_tab_IPTV_SYMBOLS")
        // D-pad: from the tabs into the grid, one step right, OK.
        rig.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // One step right from the first cell, so OK inserts the category's second emoji.
        rig.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("📡", rig.text)

        rig.tap("faces_tab_RECENT")
        // The recent list is written asynchronously, so the test awaits the grid instead of
        // checking it at once.
        rig.await { rig.gridSequences == listOf("📡") }
        // Long press on the recent emoji (a touch) makes it a favourite, shown with a star.
        val cellId = "emoji:" + rig.state.facesState.gridModel.firstCell()!!.entry.id
        rig.longTap(cellId)
        rig.await { rig.emoticons.favorites.value == listOf("📡") }
        rig.tap("faces_tab_FAVORITES")
        rig.await { rig.gridSequences == listOf("📡") }
        // Neither the long press nor the tab switches inserted anything further.
        assertEquals("📡", rig.text)

        // UP from the grid's top row returns to the tabs; Back leaves the panel.
        rig.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(rig.state.facesState.isFocusInGrid)
        // UP from the grid's top row puts focus back on the selected tab.
        rig.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("faces_tab_FAVORITES", rig.state.focusedKeyId)
        rig.press(KeyEvent.KEYCODE_BACK)
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
    }

    @Test
    fun returnsToTheMainKeyboardAfterAnEmojiWhenSet() {
        // Overrides a single setting on top of the rig's settings.
        val rig = ImeRig(settings = { it.copy(returnToConnectAfterEmoticon = true) })
        rig.tap("edit_faces", "faces_tab_SPORTS_MORE", "emoji:sports_soccer")
        assertEquals("⚽", rig.text)
        assertEquals(KeyboardMode.CONNECT, rig.state.mode)
        // The category is remembered for the next opening.
        rig.tap("edit_faces")
        // Reopening the panel focuses the tab of the category used last.
        assertEquals("faces_tab_SPORTS_MORE", rig.state.focusedKeyId)
    }

    @Test
    fun recentsAndFavouritesAreHiddenAndKeptUnchangedOnAPasswordField() {
        // A password input type makes this a protected context.
        val rig = ImeRig(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Seeds one recent and one favourite before the panel opens; the recent is recorded as not
        // coming from a password field.
        runBlocking {
            rig.emoticons.recordRecentAsync("😀", isPasswordContext = false)
            rig.emoticons.toggleFavoriteAsync("😂")
        }
        rig.tap("edit_faces", "faces_tab_RECENT")
        assertTrue(rig.state.facesState.gridModel.isEmpty)
        // The tab label and an empty-state key show that the list is switched off, not merely
        // empty.
        assertEquals("Recent (Off)", rig.state.currentLayout.findById("faces_tab_RECENT")!!.label)
        assertTrue(rig.state.currentLayout.findById("faces_empty_info") != null)
        rig.tap("faces_tab_FAVORITES")
        assertTrue(rig.state.facesState.gridModel.isEmpty)

        rig.tap("faces_tab_FACES_PEOPLE", "emoji:face_joy")
        // The insertion just before still works; only the favourite change is refused, with a
        // status message.
        rig.longTap("emoji:face_grinning")
        rig.await { rig.state.statusMessage == "Favorites cannot be modified in protected contexts." }
        assertEquals("😂", rig.text)
        assertTrue(rig.state.facesState.favoriteSet.isEmpty())
        // The inserted emoji did not join the recents, and the refused favourite never reached the
        // repository.
        assertEquals(listOf("😀"), rig.emoticons.recents.value)
        assertEquals(listOf("😂"), rig.emoticons.favorites.value)
    }
}
