/*
 * Declares a one-argument function type; invoke lets instances be called like lambdas.
 */
package functions

import lang.Function

interface Function1<in P1, out R> : Function<R> {
    operator fun invoke(p1: P1): R
}
