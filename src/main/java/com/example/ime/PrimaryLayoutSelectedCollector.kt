package com.example.ime

import com.example.data.PrimaryKeyboardLayout
import kotlinx.coroutines.CoroutineScope

class PrimaryLayoutSelectedCollector(
    private val service: TiviKeysImeService,
    private val layout: PrimaryKeyboardLayout
) {
    suspend fun invoke(scope: CoroutineScope) {
        // scope is unused; only primaryLayout changes, every other setting keeps its value.
        service.settingsRepository.updateSettings { it.copy(primaryLayout = layout) }
    }
}
