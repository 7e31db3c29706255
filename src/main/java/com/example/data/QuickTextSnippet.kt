/*
 * One quick-text snippet; omitted fields default to order 0, category "gen", unpinned, zero
 * timestamps.
 */
package com.example.data

data class QuickTextSnippet(
    val id: String,
    val title: String,
    val content: String,
    val orderIndex: Int = 0,
    val categoryId: String = "gen",
    val isPinned: Boolean = false,
    val createdAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
)
