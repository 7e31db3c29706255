/*
 * The two fields of the internal editor: TITLE and CONTENT.
 */
package com.example.ime.core

enum class InternalEditorField {
    TITLE,
    CONTENT
}
