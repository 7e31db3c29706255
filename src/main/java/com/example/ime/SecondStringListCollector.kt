package com.example.ime

class SecondStringListCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(list: List<String>) {
        // The emitted strings are ignored here too; only a refresh follows.
        service.keyboardController.onRepositoryDataUpdated()
    }
}
