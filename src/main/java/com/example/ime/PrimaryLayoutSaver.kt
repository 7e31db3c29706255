package com.example.ime

import com.example.data.PrimaryKeyboardLayout

class PrimaryLayoutSaver(
    private val service: TiviKeysImeService,
    private val layout: PrimaryKeyboardLayout
) {
    suspend fun invoke() {
        // Only primaryLayout changes; every other setting keeps its value.
        service.settingsRepository.updateSettings { it.copy(primaryLayout = layout) }
    }
}
