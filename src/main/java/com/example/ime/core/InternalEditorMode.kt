/*
 * Tasks the internal editor opens for: quick text, clipboard entries and search queries.
 */
package com.example.ime.core

enum class InternalEditorMode {
    CREATE_QUICKTEXT,
    EDIT_QUICKTEXT,
    RENAME_QUICKTEXT,
    SAVE_CLIPBOARD_AS_QUICKTEXT,
    EDIT_CLIPBOARD_ENTRY,
    SEARCH_QUERY
}
