/*
 * Passes each settings value unchanged to the keyboard controller's applySettings.
 */
package com.example.ime

import com.example.data.TiviKeysSettings

class SettingsCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(settings: TiviKeysSettings) {
        service.keyboardController.applySettings(settings)
    }
}
