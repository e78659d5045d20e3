/*
 * Empty implementation of MacPrimitive that declares no fields or methods.
 */
package crypto.tink.cmac;

import mac.MacPrimitive;

public final class AesCmacKeyAdapter implements MacPrimitive {

}
