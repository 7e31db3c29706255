package com.example.data

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * When timestamps tie, the higher original index sorts first, reversing list order among equal
 * entries.
 */
class ThenByIndexDescendingComparator(private val previousComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((b as IndexedValue<*>).index, (a as IndexedValue<*>).index)
    }
}
