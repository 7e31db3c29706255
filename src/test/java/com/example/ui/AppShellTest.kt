/*
 * Launches MainActivity under Compose tests and checks the app's navigation shell and its Home
 * screen. FreshAppRule is the outer rule, so it wraps the whole activity rule. Each test moves by
 * tapping tagged navigation items. It confirms which screen it reached by a text that only that
 * screen shows. The default configuration is a wide landscape screen with a sidebar; one test
 * switches to a narrow portrait screen.
 */
package com.example.ui

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.TiviNavDestination
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** S1 shell navigation and S2 Home, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppShellTest {
    /**
     * Launches MainActivity for each test, inside the rule chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshAppRule()).around(compose)

    // A text that only each destination's screen shows.
    private val marker = mapOf(
        TiviNavDestination.HOME to "Setup Wizard",
        TiviNavDestination.TEST_LAB to "Keyboard Test Lab",
        TiviNavDestination.APPEARANCE to "Primary Keyboard Layout",
        TiviNavDestination.CLIPBOARD to "Saved Snippets",
        TiviNavDestination.MAC_EMAIL to "Email Domain Shortcuts",
        TiviNavDestination.PRIVACY_ABOUT to "About TiviKeys",
    )

    /**
     * Sends Back through the activity's dispatcher on the UI thread, as the system Back key would.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun sidebarReachesEveryDestinationAndBackReturnsHome() {
        // Visits every destination in enum order; getValue throws for any destination missing from
        // marker.
        TiviNavDestination.entries.forEach { dest ->
            compose.tap("sidebar_nav_${dest.name}")
            compose.onNodeWithText(marker.getValue(dest)).assertExists()
        }
        // The last screen visited is Privacy & About, and Back from it returns to Home.
        pressBack()
        compose.onNodeWithText(marker.getValue(TiviNavDestination.HOME)).assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    fun compactLayoutUsesBottomBarAndInfo() {
        // At phone width there is no sidebar, and the bottom bar holds only the first five
        // destinations.
        compose.onNodeWithTag("sidebar_nav_HOME").assertDoesNotExist()
        TiviNavDestination.entries.take(5).forEach { dest ->
            compose.onNodeWithTag("bottom_nav_${dest.name}").performClick()
            compose.onNodeWithText(marker.getValue(dest)).assertExists()
        }
        compose.onNodeWithTag("bottom_nav_PRIVACY_ABOUT").assertDoesNotExist()
        // Privacy & About is reached through a separate button instead.
        compose.onNodeWithTag("compact_privacy_about_btn").performClick()
        compose.onNodeWithText(marker.getValue(TiviNavDestination.PRIVACY_ABOUT)).assertExists()
        pressBack()
        // Back returns to Home, identified here by its title line.
        compose.onNodeWithText("TiviKeys · Setup & Status").assertExists()
    }

    @Test
    fun homeShowsStatusRefreshesItAndRecordsConsent() {
        // Before any change, the keyboard service is neither enabled nor the default input method.
        compose.onNodeWithText("IME: Not Enabled").assertExists()
        compose.onNodeWithText("Default: Other Keyboard").assertExists()

        // The user enables and selects TiviKeys in system settings, then comes back and refreshes.
        val context = compose.activity
        val imeId = ImeStatusHelper.expectedFullComponentId(context)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Marks the keyboard service as enabled on the shadow InputMethodManager, then writes its
        // component id as the default input method.
        shadowOf(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(context.packageName, "com.example.ime.TiviKeysImeService", "TiviKeys", null))
        )
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, imeId)
        // The shown status only changes after the refresh button is pressed.
        compose.assertNotice("Keyboard status refreshed", "setup_refresh_status_button")
        compose.onNodeWithText("IME: Enabled").assertExists()
        compose.onNodeWithText("Default: TiviKeys").assertExists()

        compose.onNodeWithText("Consent: Granted").assertDoesNotExist()
        compose.tap("consent_enable_clipboard_button")
        // The consent button disappears once consent is recorded, and the Clipboard screen then
        // reports it.
        compose.await(hasTestTag("consent_enable_clipboard_button"), present = false)
        compose.tap("sidebar_nav_CLIPBOARD")
        compose.onNodeWithText("Consent: Granted").assertExists()

        compose.tap("sidebar_nav_HOME")
        // Home's setup button opens Appearance.
        compose.tap("setup_open_appearance_button")
        compose.onNodeWithText(marker.getValue(TiviNavDestination.APPEARANCE)).assertExists()
    }
}
