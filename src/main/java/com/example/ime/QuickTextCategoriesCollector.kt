/*
 * Drops the category list itself; every emission just calls the keyboard controller's
 * onRepositoryDataUpdated.
 */
package com.example.ime

import com.example.data.QuickTextCategory

class QuickTextCategoriesCollector(
    private val service: TiviKeysImeService
) {
    suspend fun invoke(categories: List<QuickTextCategory>) {
        service.keyboardController.onRepositoryDataUpdated()
    }
}
