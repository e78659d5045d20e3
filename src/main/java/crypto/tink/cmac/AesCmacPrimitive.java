/*
 * Creates an AES-CMAC primitive only after a chain of checks: FIPS compatibility, availability of
 * the "AESCMAC" Mac in the given provider, the key's parameter check, and building an AES key spec
 * from the key bytes. The returned instance keeps neither the key nor the provider, so the checks
 * are its whole effect.
 */
package crypto.tink.cmac;

import fips.FipsSupport;

import mac.AesCmacKey;
import mac.MacPrimitive;

import util.Bytes;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AesCmacPrimitive implements MacPrimitive {

    public static AesCmacPrimitive create(AesCmacKey key, Provider provider) throws GeneralSecurityException {
        AesCmacPrimitive obj = new AesCmacPrimitive();
        // Fails before any provider lookup when the non-FIPS algorithm class is not compatible
        // with the current FIPS setting.
        if (!FipsSupport.Compatibility.ALGORITHM_NOT_FIPS.isCompatible()) {
            throw new GeneralSecurityException("Cannot use AES-CMAC in FIPS-mode.");
        }
        try {
            // The Mac instance is discarded; the lookup only proves that the provider offers
            // AESCMAC, and a missing algorithm is rewrapped with its cause kept.
            Mac.getInstance("AESCMAC", provider);
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralSecurityException("AES-CMAC not available.", e);
        }
        key.parameters.check();
        // Builds the key spec only to validate the key material; it is not kept.
        new SecretKeySpec(((Bytes) key.keyMaterial.value).toByteArray(), "AES");
        return obj;
    }

}
