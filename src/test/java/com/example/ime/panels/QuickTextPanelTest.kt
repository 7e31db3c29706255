/*
 * Drives the QuickText side of the productivity panel through ImeRig and checks it against
 * QuickTextRepository's snippets. Both tests wait for the repository to report READY before
 * opening the panel from the dock. Changes are then made either by keys in the panel's internal
 * editor or by direct repository calls. The test awaits the panel's list model until it reflects
 * them.
 */
package com.example.ime.panels

import android.view.KeyEvent
import com.example.data.ClipboardTab
import com.example.data.QuickTextRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import com.example.ime.ImeRig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickTextPanelTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    @Test
    fun examplesAreImportedASnippetInsertedAndANewOneSavedThroughTheDuplicatePrompt() {
        val rig = ImeRig()
        val repository = QuickTextRepository.getInstance(rig.activity)
        rig.await { repository.loadState.value == StorageLoadState.READY }
        rig.tap("dock_quicktext")
        // Opening from the QuickText dock key selects the SNIPPETS tab.
        assertEquals(ClipboardTab.SNIPPETS, rig.state.clipboardState.selectedTab)

        rig.tap("prod_add_examples")
        // Waits for both the import and the list, so the list ends up holding every imported
        // snippet.
        rig.await { repository.snippets.value.isNotEmpty() && rig.state.clipboardState.listModel.totalCount == repository.snippets.value.size }
        val first = rig.state.clipboardState.listModel.items.first()
        rig.tap("item:${first.stableId}")
        // Tapping a listed item commits its raw content to the text field.
        assertEquals(first.rawContent, rig.text)

        // The internal editor: a name, then the text (Shift is one-shot), saved.
        rig.tap("prod_add_quicktext", "ed_k_t", "ed_k_v", "ed_field_content", "ed_shift", "ed_k_a", "ed_k_b", "ed_save")
        // Shift capitalises only the a, so the saved text is Ab under the title tv.
        rig.await { repository.snippets.value.any { it.title == "tv" && it.content == "Ab" } && rig.state.clipboardState.internalEditor == null }

        // The same text under another name: the duplicate prompt, answered with a separate copy.
        rig.tap("prod_add_quicktext", "ed_k_x", "ed_field_content", "ed_shift", "ed_k_a", "ed_k_b", "ed_save")
        // Saving the same text under the title x stops at a notice that names the existing
        // snippet.
        assertEquals("Identical QuickText already exists: \"tv\"", rig.state.currentLayout.findById("ed_dup_notice")!!.label)
        rig.tap("ed_dup_copy")
        // Choosing the copy keeps both snippets with text Ab and closes the editor.
        rig.await { repository.snippets.value.filter { it.content == "Ab" }.map { it.title }.toSet() == setOf("tv", "x") && rig.state.clipboardState.internalEditor == null }
    }

    @Test
    fun snippetsSavedElsewhereShowInTheOpenPanelAndFiltersAndBrowsePositionsApply() {
        val rig = ImeRig()
        val repository = QuickTextRepository.getInstance(rig.activity)
        rig.await { repository.loadState.value == StorageLoadState.READY }
        rig.tap("dock_quicktext")
        // Saved by the settings app while the panel is open.
        runBlocking {
            // Created while the panel is already open, so the list must update from the
            // repository.
            repository.createSnippetAsync("Note", "hello", "gen")
            repository.createSnippetAsync("Server", "http://a.tv", "url")
            repository.createSnippetAsync("Box", "00:1A:79:00:00:01", "mac", isPinned = true)
        }
        val titles = { rig.state.clipboardState.listModel.items.map { it.title } }
        // Pinned Box comes ahead of the two unpinned snippets.
        rig.await { titles() == listOf("Box", "Note", "Server") }

        rig.tap("prod_pin_filter")
        assertEquals(listOf("Box"), titles())
        // The second pin-filter tap turns that filter off again; two category-filter taps step
        // from all categories to the url category.
        rig.tap("prod_pin_filter", "prod_category_filter", "prod_category_filter")
        assertEquals("Cat: Servers & URLs", rig.state.currentLayout.findById("prod_category_filter")!!.label)
        assertEquals(listOf("Server"), titles())

        // Each tab (and QuickText category) keeps the item last focused in it.
        while (rig.state.clipboardState.selectedCategoryId != "__all__") rig.tap("prod_category_filter")
        assertEquals(3, titles().size)
        repeat(2) { rig.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals("Note", rig.state.clipboardState.focusedItem!!.title)
        rig.tap("clip_tab_ALL", "clip_tab_SNIPPETS")
        repeat(2) { rig.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        // After switching to ALL and back to SNIPPETS, two DOWN presses again end on Note, the
        // item last focused in this tab.
        assertEquals("Note", rig.state.clipboardState.focusedItem!!.title)
    }
}
