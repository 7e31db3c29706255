/*
 * Separates clipboard items from QuickText items in the productivity lists.
 */
package com.example.ime.core

enum class ProductivityItemKind {
    CLIPBOARD,
    QUICKTEXT
}
