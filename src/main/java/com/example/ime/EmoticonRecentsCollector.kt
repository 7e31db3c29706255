/*
 * Ignores the recents list; each emission only triggers onRepositoryDataUpdated.
 */
package com.example.ime

class EmoticonRecentsCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(recents: List<String>) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
