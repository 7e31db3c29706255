/*
 * Exercises the Clipboard & QuickText settings screen of MainActivity through Compose tests,
 * covering snippets, snippet categories and clipboard history. Before each test the screen is
 * opened, and the test waits until both stores show Storage: Ready. Rows are found by a tag prefix
 * plus the text of a sibling in the same row, because their tags end in a position. Changes made
 * from the screen, or directly through ClipboardRepository, are awaited until they show.
 */
package com.example.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.data.ClipboardRepository
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** S5 Clipboard & QuickText, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ClipboardQuickTextScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshAppRule()).around(compose)

    @Before
    fun openScreenWhenStoresAreReady() {
        compose.tap("sidebar_nav_CLIPBOARD")
        compose.waitUntil(5_000) {
            compose.waitForIdle()
            compose.onAllNodesWithText("Storage: Ready").fetchSemanticsNodes().size == 2
        }
    }

    /** Presses the button tagged with [tagPrefix] in the listed item that shows [itemText]. */
    private fun tapInItem(itemText: String, tagPrefix: String) {
        // Clears any notice left by an earlier step before the row's button is looked up.
        compose.dismissNotices()
        // Matching by prefix and a sibling's text picks the button in the row that shows itemText,
        // whatever index its tag ends with.
        compose.onNode(hasTagPrefix(tagPrefix) and hasAnySibling(hasText(itemText))).performScrollTo().performClick()
    }

    private fun saveSnippet(title: String, content: String) {
        // Replacing rather than appending overwrites any text left in the fields by an earlier
        // save or edit.
        compose.onNodeWithTag("snippet_title_input").performScrollTo().performTextReplacement(title)
        compose.onNodeWithTag("snippet_content_input").performScrollTo().performTextReplacement(content)
        compose.tap("save_snippet_button")
    }

    @Test
    fun snippetsAreCreatedEditedMovedAndDeleted() {
        saveSnippet("Server", "http://tv.example.com")
        compose.awaitText("Server: http://tv.example.com")
        saveSnippet("User", "viewer")
        compose.awaitText("User: viewer")

        // The same content again is held back once with a warning.
        saveSnippet("Copy", "viewer")
        // The first save of duplicate content is held back with this warning, and nothing is
        // added.
        compose.awaitText("Same content is already saved as \"User\". Press Save again to keep both.")
        compose.onNodeWithText("Copy: viewer").assertDoesNotExist()

        tapInItem("Server: http://tv.example.com", "snippet_edit_")
        // Edit loads the snippet into the form, so saving replaces its title instead of adding
        // another snippet.
        compose.onNodeWithTag("snippet_title_input").performTextReplacement("Main server")
        compose.tap("save_snippet_button")
        compose.awaitText("Main server: http://tv.example.com")

        tapInItem("Main server: http://tv.example.com", "snippet_down_")
        // Moving Main server down puts User at position 0, shown by snippet_edit_0 sharing a row
        // with it.
        compose.await(hasTestTag("snippet_edit_0") and hasAnySibling(hasText("User: viewer")))

        tapInItem("User: viewer", "snippet_delete_")
        compose.awaitText("User: viewer", present = false)
        compose.onNodeWithText("Main server: http://tv.example.com").assertExists()
    }

    @Test
    fun categoriesAreCreatedRenamedAndDeletedButBuiltInsAreKept() {
        // Types into the empty field; later names use replacement so the old name is overwritten.
        compose.onNodeWithTag("category_name_input").performScrollTo().performTextInput("Playlists")
        compose.tap("save_category_button")
        // A new custom category gets a rename button in its row.
        compose.await(hasTagPrefix("category_rename_") and hasAnySibling(hasText("Playlists")))

        tapInItem("Playlists", "category_rename_")
        compose.onNodeWithTag("category_name_input").performTextReplacement("Channels")
        compose.tap("save_category_button")
        compose.await(hasTagPrefix("category_rename_") and hasAnySibling(hasText("Channels")))

        tapInItem("Channels", "category_delete_")
        compose.awaitText("Channels", present = false)

        // Position 0 is the built-in General category: delete is refused with a notice, and the
        // row stays.
        compose.assertNotice("Built-in categories cannot be deleted.", "category_delete_0")
        compose.onNode(hasTestTag("category_delete_0") and hasAnySibling(hasText("General"))).assertExists()
    }

    @Test
    fun clipboardHistoryConsentAndEntries() {
        // Enabling history records consent, which the screen shows.
        compose.assertNotice("Clipboard history enabled (local encrypted storage)", "toggle_clipboard_history")
        compose.onNodeWithText("Consent: Granted").assertExists()

        // Text the keyboard recorded from the system clipboard while history was on.
        val repository = ClipboardRepository.getInstance(compose.activity)
        // Recorded directly into the repository, as the keyboard would do; the screen shows it
        // without any refresh.
        repository.recordObservedText("first copy", isSensitiveClip = false, isPasswordContext = false, historyEnabled = true)
        repository.recordObservedText("second copy", isSensitiveClip = false, isPasswordContext = false, historyEnabled = true)
        compose.awaitText("second copy")

        tapInItem("first copy", "clipboard_pin_")
        // Once the entry is pinned, its row's pin button reads Unpin.
        compose.await(hasText("Unpin") and hasAnySibling(hasText("first copy")))
        // Clear unpinned keeps the pinned first copy; Clear all then removes it as well.
        compose.tap("clear_unpinned_clipboard_button")
        compose.awaitText("second copy", present = false)
        compose.onNodeWithText("first copy").assertExists()
        compose.tap("clear_all_clipboard_button")
        compose.awaitText("No saved clipboard entries.")

        // Turning history off declines consent but, according to its notice, leaves saved entries
        // in place.
        compose.assertNotice("Clipboard history disabled \u2014 existing saved entries preserved", "toggle_clipboard_history")
        compose.onNodeWithText("Consent: Declined").assertExists()
    }
}
