/*
 * Declares a no-argument function type whose invoke returns a covariant result.
 */
package functions

import lang.Function

interface ZeroArgFunction<out R> : Function<R> {
    operator fun invoke(): R
}
