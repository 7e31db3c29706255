/*
 * Sorts snippets by ascending orderIndex; any other argument type throws ClassCastException.
 */
package com.example.data

import java.util.Comparator

class QuickTextSnippetOrderComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as QuickTextSnippet).orderIndex, (b as QuickTextSnippet).orderIndex)
}
