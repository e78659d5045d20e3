/*
 * Empty MacPrimitive implementation with no state or behaviour of its own.
 */
package crypto.tink.cmac;

import mac.MacPrimitive;

public final class AesCmacParamsAdapter implements MacPrimitive {

}
