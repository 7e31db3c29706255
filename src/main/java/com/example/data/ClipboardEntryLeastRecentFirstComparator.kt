package com.example.data

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * Orders entries by lastUsedAtMs ascending, so the least recently used come first.
 */
class ClipboardEntryLeastRecentFirstComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as IndexedValue<ClipboardEntry>).value.lastUsedAtMs, (b as IndexedValue<ClipboardEntry>).value.lastUsedAtMs)
}
