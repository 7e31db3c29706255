/*
 * Saves settings and clipboard consent through the singleton repository, drops the singleton so a
 * fresh repository decodes the stored values as after a restart, then checks that declining
 * consent and resetting to defaults persist.
 */
package com.example.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {

    @Before
    fun setUp() = dropRepositorySingletons()

    @Test
    fun settingsAreSavedReadBackAndResetToDefaults() = runBlocking {
        val repository = SettingsRepository.getInstance(appContext())

        // The MAC prefixes are given with colons, dashes and no separator in mixed case; the
        // read-back shows each as an upper-case colon-separated triple, so d4-cf-f9 becomes
        // D4:CF:F9 and 001b79 becomes 00:1B:79.
        val saved = repository.updateSettingsResult {
            it.copy(
                macPrefixes = listOf("00:1A:79", "d4-cf-f9", "001b79"),
                emailDomainShortcuts = listOf("@example.com", "@mail.example.org"),
                primaryLayout = PrimaryKeyboardLayout.STANDARD,
                keyboardScale = 1.1f,
            )
        }
        assertTrue(saved.isSuccess)
        assertTrue(repository.setClipboardConsentResult(granted = true).isSuccess)

        // A second repository over the same store (as after a restart) decodes what was stored.
        dropRepositorySingletons()
        val reread = SettingsRepository.getInstance(appContext()).currentSettings()
        assertEquals(listOf("00:1A:79", "D4:CF:F9", "00:1B:79"), reread.macPrefixes)
        assertEquals(listOf("@example.com", "@mail.example.org"), reread.emailDomainShortcuts)
        assertEquals(PrimaryKeyboardLayout.STANDARD, reread.primaryLayout)
        assertEquals(1.1f, reread.keyboardScale)
        assertTrue(reread.isClipboardAutoCollectionAuthorized)

        val declined = SettingsRepository.getInstance(appContext())
        // Declining sets DECLINED_OR_DISABLED, and isClipboardAutoCollectionAuthorized follows the
        // consent back to false.
        assertTrue(declined.setClipboardConsentResult(granted = false).isSuccess)
        assertEquals(ClipboardConsentState.DECLINED_OR_DISABLED, declined.currentSettings().clipboardConsentState)
        assertFalse(declined.currentSettings().isClipboardAutoCollectionAuthorized)

        // A reset restores the default prefixes, domains and scale and also returns consent to
        // NOT_REQUESTED instead of leaving it declined.
        assertTrue(declined.resetToDefaultsResult().isSuccess)
        val defaults = declined.currentSettings()
        assertEquals(TiviKeysSettings.DEFAULT_MAC_PREFIXES, defaults.macPrefixes)
        assertEquals(TiviKeysSettings.DEFAULT_EMAIL_DOMAINS, defaults.emailDomainShortcuts)
        assertEquals(1f, defaults.keyboardScale)
        assertEquals(ClipboardConsentState.NOT_REQUESTED, defaults.clipboardConsentState)
    }
}
