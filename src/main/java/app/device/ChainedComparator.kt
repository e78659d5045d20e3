/*
 * Orders values by the wrapped SortComparator, and on a tie by each Pair's first element, nulls
 * first.
 */
package app.device

import java.util.Comparator

class ChainedComparator<T>(
    val first: SortComparator
) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        val result = first.compare(left, right)
        if (result != 0) return result
        return compareValues(
            (left as Pair<*, *>).first as Comparable<T>?,
            (right as Pair<*, *>).first as Comparable<T>?
        )
    }
}
