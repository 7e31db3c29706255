/*
 * Orders quick-text categories by ascending orderIndex; a non-category argument throws
 * ClassCastException.
 */
package com.example.data

import java.util.Comparator

class QuickTextCategoryOrderComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as QuickTextCategory).orderIndex, (b as QuickTextCategory).orderIndex)
}
