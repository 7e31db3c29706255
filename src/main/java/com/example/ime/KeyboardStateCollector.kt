/*
 * Renders each state into the keyboard view when one exists, then sets the window security flag
 * from its privacy policy.
 */
package com.example.ime

import com.example.ime.core.KeyboardState

class KeyboardStateCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(state: KeyboardState) {
        service.keyboardView?.render(state)
        service.applyWindowSecurityFlag(state.privacyPolicy.requireFlagSecure)
    }
}
