/*
 * Immutable snapshot of the in-keyboard editor: the mode it serves, the title and content text,
 * category, pin flag, focused field, keyboard page, shift, and any pending duplicate prompt or
 * error. The computed flags depend only on mode, or on the duplicate id, so the view can choose
 * which fields to show without extra state.
 */
package com.example.ime.core

data class InternalEditorState(
    val mode: InternalEditorMode,
    val targetId: String? = null,
    val titleText: String = "",
    val contentText: String = "",
    val categoryId: String = "gen",
    val isPinned: Boolean = false,
    val activeField: InternalEditorField = InternalEditorField.TITLE,
    val keyboardPage: InternalEditorKeyboardPage = InternalEditorKeyboardPage.LETTERS,
    val shiftOn: Boolean = false,
    val duplicateExistingSnippetId: String? = null,
    val duplicateExistingTitle: String? = null,
    val errorMessage: String? = null
) {
    val isSearchMode: Boolean
        get() = mode == InternalEditorMode.SEARCH_QUERY

    val showsCategoryAndPin: Boolean
        get() = mode == InternalEditorMode.CREATE_QUICKTEXT ||
            mode == InternalEditorMode.EDIT_QUICKTEXT ||
            mode == InternalEditorMode.SAVE_CLIPBOARD_AS_QUICKTEXT

    val showsTitleField: Boolean
        get() = mode == InternalEditorMode.CREATE_QUICKTEXT ||
            mode == InternalEditorMode.EDIT_QUICKTEXT ||
            mode == InternalEditorMode.RENAME_QUICKTEXT ||
            mode == InternalEditorMode.SAVE_CLIPBOARD_AS_QUICKTEXT

    /**
     * Search mode shows only the content field, with no title, category or pin.
     */
    val showsContentField: Boolean
        get() = mode == InternalEditorMode.CREATE_QUICKTEXT ||
            mode == InternalEditorMode.EDIT_QUICKTEXT ||
            mode == InternalEditorMode.SAVE_CLIPBOARD_AS_QUICKTEXT ||
            mode == InternalEditorMode.EDIT_CLIPBOARD_ENTRY ||
            mode == InternalEditorMode.SEARCH_QUERY

    /**
     * The prompt depends on the id alone, so duplicateExistingTitle may still be null while it
     * shows.
     */
    val hasDuplicatePrompt: Boolean
        get() = duplicateExistingSnippetId != null
}
