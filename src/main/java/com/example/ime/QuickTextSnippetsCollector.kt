/*
 * Ignores the snippet list contents and only signals the keyboard controller through
 * onRepositoryDataUpdated.
 */
package com.example.ime

import com.example.data.QuickTextSnippet

class QuickTextSnippetsCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(snippets: List<QuickTextSnippet>) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
