package com.example.data

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * When the previous comparator ties, ascending original index decides, so earlier list positions
 * come first.
 */
class ThenByIndexComparator(private val previousComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as IndexedValue<*>).index, (b as IndexedValue<*>).index)
    }
}
