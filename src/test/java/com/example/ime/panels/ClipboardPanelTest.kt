package com.example.ime.panels

import android.view.KeyEvent
import com.example.data.ClipboardRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import com.example.ime.ImeRig
import com.example.ime.core.PendingConfirmation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    fun entryDraftTakesTokensAndIsInsertedAndSaved() {
        val rig = rigWithCopies("tv.example")
        val item = rig.state.clipboardState.listModel.items.single()
        rig.tap("menu:${item.stableId}", "menu_act_EDIT", "clip_ed_tok_0", "clip_ed_tok_7", "clip_edit_insert")
        // "http://" appended whole, then one character taken back.
        assertEquals("tv.examplehttp:/", rig.text)
        rig.await { contents == setOf("tv.examplehttp:/") }
    }
}
