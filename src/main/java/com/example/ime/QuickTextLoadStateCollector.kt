/*
 * The load state is unused; any value only triggers the controller's onRepositoryDataUpdated.
 */
package com.example.ime

import com.example.data.StorageLoadState

class QuickTextLoadStateCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(state: StorageLoadState) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
