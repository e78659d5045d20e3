/*
 * Declares a six-parameter function type with no invoke method of its own.
 */
package functions

import lang.Function

interface Function6<in P1, in P2, in P3, in P4, in P5, in P6, out R> : Function<R>
