/*
 * Orders values by their own compareTo, and reversed returns DescendingOrder.
 */
package util.ordering

object AscendingOrder: Comparator<Comparable<Any>> {
	override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
		return a.compareTo(b)
	}

	override fun reversed(): Comparator<Comparable<Any>> {
		return DescendingOrder
	}
}
