package com.example.data

// ── Limits ─────────────────────────────────────────────────────────────────

data class QuickTextLimits(
    /** Max number of quick-text snippets. */
    val maxSnippets: Int = StorageLimits.MAX_QUICKTEXT_SNIPPETS,
    /** Max Unicode code points per title. */
    val maxTitleCodePoints: Int = StorageLimits.MAX_QUICKTEXT_TITLE_CODE_POINTS,
    /** Max Unicode code points per body. */
    val maxBodyCodePoints: Int = StorageLimits.MAX_QUICKTEXT_BODY_CODE_POINTS,
    /** Max UTF-8 bytes per body. */
    val maxBodyUtf8Bytes: Int = StorageLimits.MAX_QUICKTEXT_BODY_UTF8_BYTES,
    /** Max total serialized bytes. */
    val maxTotalSerializedBytes: Int = StorageLimits.MAX_QUICKTEXT_TOTAL_SERIALIZED_BYTES,
    /** Max custom categories. */
    val maxCustomCategories: Int = StorageLimits.MAX_CUSTOM_QUICKTEXT_CATEGORIES,
    /** Max code points for a category name. */
    val maxCategoryNameCodePoints: Int = StorageLimits.MAX_QUICKTEXT_CATEGORY_NAME_CODE_POINTS,
) {
    /**
     * Instance built with every default limit, e.g. 200 snippets and 2 * 1024 * 1024 = 2,097,152
     * total serialized bytes.
     */
    companion object {
        val DEFAULT = QuickTextLimits()
    }
}
