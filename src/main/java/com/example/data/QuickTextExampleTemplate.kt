/*
 * Holds one sample quick-text entry: its title, its text, and a category id string.
 */
package com.example.data

data class QuickTextExampleTemplate(
    val title: String,
    val content: String,
    val categoryId: String
)
