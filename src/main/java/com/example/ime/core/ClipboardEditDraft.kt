/*
 * Pairs an entry id with a text string; neither field is nullable or has a default.
 */
package com.example.ime.core

data class ClipboardEditDraft(
    val entryId: String,
    val text: String
)
