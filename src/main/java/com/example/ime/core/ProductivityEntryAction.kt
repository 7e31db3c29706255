/*
 * Lists the actions offered on a productivity entry, each with its display label. Only DELETE is
 * flagged as dangerous.
 */
package com.example.ime.core

enum class ProductivityEntryAction(val label: String, val isDanger: Boolean = false) {
    INSERT("Insert"),
    REPLACE_ALL("Replace All"),
    EDIT("Edit"),
    RENAME("Rename"),
    TOGGLE_PIN("Pin"),
    CHANGE_CATEGORY("Category"),
    SAVE_AS_QUICKTEXT("Save QuickText"),
    DUPLICATE("Duplicate"),
    DELETE("Delete", isDanger = true)
}
