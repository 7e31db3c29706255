/*
 * Ignores the received clipboard entries and only calls the keyboard controller's
 * onRepositoryDataUpdated.
 */
package com.example.ime

import com.example.data.ClipboardEntry

class ClipboardEntriesCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(entries: List<ClipboardEntry>) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
