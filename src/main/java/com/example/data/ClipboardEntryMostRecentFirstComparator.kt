package com.example.data

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * Orders entries by lastUsedAtMs descending, so the most recently used come first.
 */
class ClipboardEntryMostRecentFirstComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as IndexedValue<ClipboardEntry>).value.lastUsedAtMs, (a as IndexedValue<ClipboardEntry>).value.lastUsedAtMs)
}
