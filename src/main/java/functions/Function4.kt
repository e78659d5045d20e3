/*
 * Declares a four-parameter function type with no invoke method of its own.
 */
package functions

import lang.Function

interface Function4<in P1, in P2, in P3, in P4, out R> : Function<R>
