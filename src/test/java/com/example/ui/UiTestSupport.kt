package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.data.dropRepositorySingletons
import com.example.data.tiviKeysSettingsDataStore
import com.example.ime.core.EditorMetadataDiagnostics
import com.example.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Runs before the activity rule: registers the keystore stand-in and gives the test a fresh
 * install. Robolectric keeps static state (the repository singletons, the settings DataStore,
 * Lifecycle's AndroidViewModelFactory with the first test's Application, whose files the view
 * model's repositories would use) and the app's data directory from one test to the next, so those
 * are emptied here.
 */
class FreshAppRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        dropRepositorySingletons()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "tivikeys_secure").deleteRecursively()
        runBlocking { app.tiviKeysSettingsDataStore.edit { it.clear() } }
        EditorMetadataDiagnostics.clear()
    }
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

/**
 * Lets any snackbar notice go first: one sitting over the bottom of the screen would take the
 * press meant for the control below it.
 */
fun ComposeTestRule.tap(tag: String): SemanticsNodeInteraction {
    dismissNotices()
    return onNodeWithTag(tag).performScrollTo().performClick()
}

fun ComposeTestRule.dismissNotices() {
    waitForIdle()
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().forEach {
        onNode(SemanticsMatcher("snackbar ${it.id}") { node -> node.id == it.id })
            .performSemanticsAction(SemanticsActions.Dismiss)
    }
    waitForIdle()
}

/**
 * Presses the control tagged [tag] and checks the snackbar notice it raises. The test clock is held
 * from the press on (left to itself it runs through the snackbar's display time); the notice is
 * then dismissed, so it covers no control the test presses next.
 */
fun ComposeTestRule.assertNotice(text: String, tag: String) {
    dismissNotices()
    val node = onNodeWithTag(tag).performScrollTo()
    waitForIdle()
    mainClock.autoAdvance = false
    try {
        node.performClick()
        waitUntil(5_000) {
            mainClock.advanceTimeByFrame()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        mainClock.autoAdvance = true
    }
    dismissNotices()
    awaitText(text, present = false)
}

/** A node whose test tag starts with [prefix], e.g. the per-item buttons tagged with an index. */
fun hasTagPrefix(prefix: String) = SemanticsMatcher("test tag starts with $prefix") {
    it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
}
