package com.example.ime.panels

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.KeyEvent
import com.example.data.ClipboardRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import com.example.ime.ImeRig
import com.example.ime.core.PendingConfirmation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ClipboardPanelTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    private lateinit var repository: ClipboardRepository
    private val contents get() = repository.entries.value.map { it.content }.toSet()

    /** The keyboard on a text field, with [copies] recorded as copied text (oldest first). */
    private fun rigWithCopies(vararg copies: String): ImeRig {
        val rig = ImeRig()
        repository = ClipboardRepository.getInstance(rig.activity)
        rig.await { repository.loadState.value == StorageLoadState.READY }
        runBlocking {
            copies.forEach {
                repository.recordObservedTextAsync(it, isSensitiveClip = false, isPasswordContext = false, historyEnabled = true)
                Thread.sleep(5)
            }
        }
        rig.tap("dock_clipboard")
        rig.await { rig.state.clipboardState.listModel.totalCount == copies.size }
        return rig
    }

    /** Each text the keyboard draws now, with its size. */
    private fun ImeRig.drawnTexts(): Map<String, Float> {
        val texts = mutableMapOf<String, Float>()
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts[text] = paint.textSize }
        })
        return texts
    }

    private fun ImeRig.press(vararg keyCodes: Int) = keyCodes.forEach { press(it) }

    @Test
    fun copiedEntryIsPastedPinnedDeletedAndHistoryCleared() {
        val url = "http://tv.example/list.m3u"
        val rig = rigWithCopies("alpha", "beta", url)
        // D-pad from the tabs over the controls into the list (newest first); OK pastes it.
        rig.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(url, rig.text)
        // A long OK pins it.
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER, held = true)
        rig.await { repository.entries.value.single { it.content == url }.isPinned }

        // The next entry's menu (RIGHT): Delete asks first; Cancel keeps it, Confirm deletes it.
        rig.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("beta", rig.state.clipboardState.actionMenu!!.item.rawContent)
        rig.tap("menu_act_DELETE")
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(false, rig.state.clipboardState.actionMenu!!.confirmingDelete)
        rig.tap("menu_act_DELETE", "menu_del_confirm")
        rig.await { contents == setOf("alpha", url) }

        rig.tap("clip_clear_unpinned")
        rig.await { contents == setOf(url) && rig.state.clipboardState.listModel.totalCount == 1 }

        // Clear All: Back cancels the confirmation, Confirm deletes everything, pinned included.
        rig.tap("clip_clear_all")
        assertEquals(PendingConfirmation.CLEAR_ALL_CLIPBOARD, rig.state.pendingConfirmation)
        rig.press(KeyEvent.KEYCODE_BACK)
        assertEquals(PendingConfirmation.NONE, rig.state.pendingConfirmation)
        rig.tap("clip_clear_all", "clip_clearall_confirm")
        rig.await { contents.isEmpty() && rig.state.currentLayout.findById("clip_empty_info") != null }
    }

    @Test
    fun searchNarrowsTheListAndClearingRestoresIt() {
        val rig = rigWithCopies("alpha.example.com", "beta.example.com", "http://beta.tv")
        rig.tap("prod_search", "ed_k_b", "ed_k_e", "ed_save")
        assertEquals(setOf("beta.example.com", "http://beta.tv"), rig.state.clipboardState.listModel.items.map { it.rawContent }.toSet())
        assertEquals("Search: be", rig.state.currentLayout.findById("prod_search")!!.label)
        rig.tap("prod_clear_search")
        assertEquals(3, rig.state.clipboardState.listModel.totalCount)
    }

    @Test
    fun entryIsEditedInTheInternalEditorAndSavedToTheHistory() {
        val rig = rigWithCopies("tv.example")
        val item = rig.state.clipboardState.listModel.items.single()
        // The entry's text in the editor: a letter, the symbols page, a digit, a backspace, Save.
        rig.tap("menu:${item.stableId}", "menu_act_EDIT", "ed_k_s", "ed_page_toggle", "ed_n_4", "ed_n_2", "ed_bksp", "ed_done_bottom")
        rig.await { contents == setOf("tv.examples4") && rig.state.clipboardState.internalEditor == null }
        assertEquals(listOf("tv.examples4"), rig.state.clipboardState.listModel.items.map { it.previewText })
        assertEquals("", rig.text)
    }

    /** At a phone's size (411 dp wide), where the dock, the toolbar and the action menu have narrow keys. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    fun labelsAreDrawnWholeNoLargerThanALetterKeysAndRowBadgesReadable() {
        val rig = rigWithCopies("10.20.30.40:8080")
        val badge = rig.drawnTexts().getValue("IP")
        rig.tap("clip_back")
        val keyboard = rig.drawnTexts()
        val letter = keyboard.getValue("q")
        assertTrue(badge >= letter * 0.7f)
        assertTrue(listOf("Private", "Clipboard", "QuickText").all { keyboard.getValue(it) < letter })
        // The action menu's two rows and the delete prompt fill the keyboard; their labels stay at a letter's size.
        rig.tap("dock_clipboard", "menu:${rig.state.clipboardState.listModel.items.single().stableId}")
        val menu = rig.drawnTexts()
        rig.tap("menu_act_DELETE")
        val prompt = rig.drawnTexts()
        val most = letter + 0.01f // a rounding's margin
        assertTrue(menu.getValue("Save QuickText") <= most && menu.getValue("Back to List") <= most)
        assertTrue(prompt.getValue("Delete this clipboard entry? \"10.20.30.40:8080\"") <= most)
    }
}
