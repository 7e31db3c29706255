/*
 * Holds the emoji browser's last chosen category and its focused entry id for each category.
 */
package com.example.data

data class PersistedEmojiBrowseState(
    val lastSelectedCategory: EmoticonCategory = EmoticonCategory.FACES_PEOPLE,
    val focusedEntryIdByCategory: Map<EmoticonCategory, String> = emptyMap()
)
