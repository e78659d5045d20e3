/*
 * Swaps the operands to get reverse natural order, and reversed returns AscendingOrder.
 */
package util.ordering

object DescendingOrder: Comparator<Comparable<Any>> {
	override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
		return b.compareTo(a)
	}

	override fun reversed(): Comparator<Comparable<Any>> {
		return AscendingOrder
	}
}
