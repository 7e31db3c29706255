package com.example.ime

class EmoticonFavoritesCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(favorites: List<String>) {
        // The emitted favorites are ignored; only a refresh follows.
        service.keyboardController.onRepositoryDataUpdated()
    }
}
