package com.example.ime.panels

import com.example.data.ClipboardTab
import com.example.data.QuickTextRepository
import com.example.data.StorageLoadState
import com.example.data.dropRepositorySingletons
import com.example.ime.ImeRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        assertEquals(ClipboardTab.SNIPPETS, rig.state.clipboardState.selectedTab)

        rig.tap("prod_add_examples")
        rig.await { repository.snippets.value.isNotEmpty() && rig.state.clipboardState.listModel.totalCount == repository.snippets.value.size }
        val first = rig.state.clipboardState.listModel.items.first()
        rig.tap("item:${first.stableId}")
        assertEquals(first.rawContent, rig.text)

        // The internal editor: a name, then the text (Shift is one-shot), saved.
        rig.tap("prod_add_quicktext", "ed_k_t", "ed_k_v", "ed_field_content", "ed_shift", "ed_k_a", "ed_k_b", "ed_save")
        rig.await { repository.snippets.value.any { it.title == "tv" && it.content == "Ab" } }
        assertNull(rig.state.clipboardState.internalEditor)

        // The same text under another name: the duplicate prompt, answered with a separate copy.
        rig.tap("prod_add_quicktext", "ed_k_x", "ed_field_content", "ed_shift", "ed_k_a", "ed_k_b", "ed_save")
        assertEquals("Identical QuickText already exists: \"tv\"", rig.state.currentLayout.findById("ed_dup_notice")!!.label)
        rig.tap("ed_dup_copy")
        rig.await { repository.snippets.value.filter { it.content == "Ab" }.map { it.title }.toSet() == setOf("tv", "x") }
        assertNull(rig.state.clipboardState.internalEditor)
    }
}
