package com.example.data

// ── Limits ─────────────────────────────────────────────────────────────────

data class QuickTextLimits(
    /** Max number of quick-text snippets. */
    val maxSnippets: Int = 200,
    /** Max Unicode code points per title. */
    val maxTitleCodePoints: Int = 100,
    /** Max Unicode code points per body. */
    val maxBodyCodePoints: Int = 8192,
    /** Max UTF-8 bytes per body. */
    val maxBodyUtf8Bytes: Int = 32_768,
    /** Max total serialized bytes. */
    val maxTotalSerializedBytes: Int = 2 * 1024 * 1024,
    /** Max custom categories. */
    val maxCustomCategories: Int = 40,
    /** Max code points for a category name. */
    val maxCategoryNameCodePoints: Int = 40,
) {
    /**
     * Instance built with every default limit, e.g. 200 snippets and 2 * 1024 * 1024 = 2,097,152
     * total serialized bytes.
     */
    companion object {
        val DEFAULT = QuickTextLimits()
    }
}
