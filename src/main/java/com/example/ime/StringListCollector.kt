package com.example.ime

class StringListCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(list: List<String>) {
        // The list contents are unused; each new emission only signals a refresh.
        service.keyboardController.onRepositoryDataUpdated()
    }
}
