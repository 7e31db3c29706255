/*
 * Any load state, whatever its value, just triggers the controller's onRepositoryDataUpdated.
 */
package com.example.ime

import com.example.data.StorageLoadState

class ClipboardLoadStateCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(state: StorageLoadState) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
