package com.example.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import com.example.data.ClipboardRepository
import com.example.data.QuickTextRepository
import com.example.data.SettingsRepository
import com.example.data.tiviKeysSettingsDataStore
import androidx.datastore.preferences.core.edit
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Runs before the activity rule: registers the keystore stand-in and gives the test a fresh
 * install. Robolectric keeps static state (the repository singletons, the settings DataStore) and
 * the app's data directory from one test to the next, so those are emptied here.
 */
class FreshAppRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        clearStatic(SettingsRepository::class.java, "instance")
        clearStatic(ClipboardRepository::class.java, "instance")
        clearStatic(QuickTextRepository::class.java, "INSTANCE")
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "tivikeys_secure").deleteRecursively()
        runBlocking { app.tiviKeysSettingsDataStore.edit { it.clear() } }
        EditorMetadataDiagnostics.clear()
    }

    private fun clearStatic(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

/**
 * Waits until [matcher] finds nodes (or, with [present] false, none). The repositories work off
 * the main thread, and their results reach the UI through the main looper, which waitForIdle runs.
 */
fun ComposeTestRule.await(matcher: SemanticsMatcher, present: Boolean = true) =
    waitUntil(5_000) {
        waitForIdle()
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

fun ComposeTestRule.awaitText(text: String, present: Boolean = true) = await(hasText(text), present)

fun ComposeTestRule.tap(tag: String): SemanticsNodeInteraction =
    onNodeWithTag(tag).performScrollTo().performClick()

/**
 * Presses the control tagged [tag] and checks the snackbar notice it raises. The test clock is held
 * from the press on (left to itself it runs through the snackbar's display time) and then run on,
 * so the snackbar is gone and covers no control the test presses next.
 */
fun ComposeTestRule.assertNotice(text: String, tag: String) {
    val node = onNodeWithTag(tag).performScrollTo()
    waitForIdle()
    mainClock.autoAdvance = false
    try {
        node.performClick()
        waitUntil(5_000) {
            mainClock.advanceTimeByFrame()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
        mainClock.advanceTimeBy(5_000)
    } finally {
        mainClock.autoAdvance = true
    }
    awaitText(text, present = false)
}
