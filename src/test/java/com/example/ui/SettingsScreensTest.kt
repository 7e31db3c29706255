/*
 * Checks four settings screens of MainActivity through Compose tests. These cover the typing
 * benchmark in Test Lab, Appearance values and reset, focus-key handling, MAC prefixes and email
 * domains, and the diagnostics switch in Privacy & About. FreshAppRule wraps the activity rule,
 * and each test navigates by the sidebar. Results are read from notices and shown texts, and for
 * one toggle, from SettingsRepository.
 */
package com.example.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.example.MainActivity
import com.example.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** S3 Test Lab, S4 Appearance, S6 MAC & Email and S7 Privacy & About, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshAppRule()).around(compose)

    /**
     * Searches the View tree depth first and returns the first EditText whose hint equals hint, or
     * null; the benchmark's typing field is reached this way and written with setText.
     */
    private fun findEditText(view: View, hint: String): EditText? = when {
        view is EditText && view.hint == hint -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it), hint) }
        else -> null
    }

    @Test
    fun benchmarkRunCompletesWithElapsedTime() {
        compose.tap("sidebar_nav_TEST_LAB")
        // Choosing target 1 starts a run, shown as Recording.
        compose.tap("benchmark_target_1")
        compose.onNodeWithText("Recording").assertExists()
        val field = findEditText(compose.activity.window.decorView, "Type exact target string above...")!!
        // The test expects target 1 to ask for exactly this text, so the run finishes as
        // Completed.
        compose.runOnUiThread { field.setText("00:1A:79:AB:CD:EF") }
        compose.awaitText("Completed")
        val stats = compose.onNodeWithText("Corrections:", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // The stats line must hold a time with two decimals, such as Time: 3.25s; the whole line
        // serves as the failure message.
        assertTrue(stats, Regex("Time: \\d+\\.\\d\\ds").containsMatchIn(stats))
    }

    @Test
    fun appearanceChangeIsSavedAndReset() {
        compose.tap("sidebar_nav_APPEARANCE")
        // Long press starts at 500 ms and one increase adds 50 ms; one scale increase shows 105%.
        compose.onNodeWithText("500 ms").assertExists()
        compose.tap("long_press_inc")
        compose.awaitText("550 ms")
        compose.tap("scale_inc")
        compose.awaitText("105%")
        // Reset shows its notice and brings the long-press time back to 500 ms.
        compose.assertNotice("Settings restored to defaults", "reset_settings_button")
        compose.onNodeWithText("500 ms").assertExists()
    }

    /** One focus step (as the next-focus key moves) lands on the control, and select presses it. */
    @Test
    @OptIn(ExperimentalTestApi::class)
    fun oneFocusStepThenSelectPressesSidebarItemsThemeCardsAndToggles() {
        // Focuses the tagged node, then Tab moves focus one step and center presses wherever it
        // lands, so the control pressed is the one after tag.
        fun stepFromThenSelect(tag: String) {
            compose.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.RequestFocus)
            compose.onRoot().performKeyInput { pressKey(Key.Tab); pressKey(Key.DirectionCenter) }
        }
        stepFromThenSelect("sidebar_nav_HOME")
        // The control one step after the Home sidebar item is Test Lab, whose screen then shows.
        compose.awaitText("Keyboard Test Lab")
        compose.tap("sidebar_nav_APPEARANCE")
        stepFromThenSelect("theme_card_CARBON")
        // The card one step after Carbon is chosen, and the preview shows its caption.
        compose.awaitText("CONNECT TEAL · PREVIEW")
        stepFromThenSelect("toggle_circular_h")
        val repository = SettingsRepository.getInstance(compose.activity)
        // The toggle after toggle_circular_h must set circularVerticalNav; the repository is
        // polled for up to five seconds, idling Compose between reads.
        compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { repository.currentSettings() }.circularVerticalNav }
    }

    @Test
    fun macPrefixesAndEmailDomains() {
        compose.tap("sidebar_nav_MAC_EMAIL")
        // Lowercase, dash-separated input is stored and shown as uppercase, colon-separated
        // 00:1A:7B.
        compose.onNodeWithTag("mac_prefix_input").performScrollTo().performTextInput("00-1a-7b")
        compose.assertNotice("Added MAC prefix 00:1A:7B", "add_mac_prefix_button")
        compose.onNodeWithText("00:1A:7B").assertExists()

        compose.onNodeWithTag("mac_prefix_input").performTextInput("xyz")
        compose.tap("add_mac_prefix_button")
        // Input that is not hex byte pairs is refused with a format hint.
        compose.onNodeWithText("Enter 1 to 5 hexadecimal byte pairs (e.g. 00:1A:79)").assertExists()

        compose.onNodeWithTag("email_domain_input").performScrollTo().performTextInput("example.net")
        compose.assertNotice("Added email shortcut @example.net", "add_email_domain_button")
        // The new domain shows with a leading @, and the remove button in its row deletes it.
        compose.onNode(hasAnySibling(hasText("@example.net")) and hasTagPrefix("remove_email_domain_"))
            .performScrollTo().performClick()
        compose.awaitText("@example.net", present = false)
    }

    @Test
    fun diagnosticsToggleAndClear() {
        compose.tap("sidebar_nav_PRIVACY_ABOUT")
        // The diagnostics panel shows only while diagnostics are on; clearing keeps them on, and
        // turning them off clears and hides the panel.
        compose.onNodeWithTag("editor_diagnostics_panel").assertDoesNotExist()
        compose.assertNotice("Editor metadata diagnostics enabled (in-memory only)", "toggle_editor_diagnostics")
        compose.onNodeWithTag("editor_diagnostics_panel").assertExists()
        compose.assertNotice("Diagnostic snapshot cleared", "clear_diagnostics_button")
        compose.assertNotice("Editor metadata diagnostics disabled and cleared", "toggle_editor_diagnostics")
        compose.onNodeWithTag("editor_diagnostics_panel").assertDoesNotExist()
    }
}
