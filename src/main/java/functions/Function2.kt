/*
 * Declares a two-argument function type, with inputs in and result out.
 */
package functions

import lang.Function

interface Function2<in P1, in P2, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2): R
}
