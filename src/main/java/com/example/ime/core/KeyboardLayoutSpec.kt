package com.example.ime.core

/**
 * A complete keyboard layout: its mode, rows of keys, and the key that receives focus by default.
 */
data class KeyboardLayoutSpec(
    val mode: KeyboardMode,
    val rows: List<List<KeySpec>>,
    val defaultFocusKeyId: String
) {
    /**
     * Built once at construction. With duplicate ids, the later key in row-major order wins.
     */
    private val keyById: Map<String, KeySpec> = rows.flatten().associateBy { it.id }

    /**
     * A null id yields null without a lookup.
     */
    fun findById(id: String?): KeySpec? = id?.let { keyById[it] }

    /** Flat, row-major list of every key in this layout. */
    fun allKeys(): List<KeySpec> = rows.flatten()
}
