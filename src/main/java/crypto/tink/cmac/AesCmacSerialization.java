/*
 * Holds the AES-CMAC registration objects and the two-way mapping between
 * AesCmacParameters.Variant and OutputPrefixType. The static block builds them once, when the
 * class is initialized: keyParser holds the ParametersSerializer, keySerializer the
 * ParametersParser, paramsParser the KeySerializer and paramsSerializer the KeyParser. Both
 * parsers share one type-URL Bytes value, the parameter objects use dispatch id 28, and the key
 * objects use 29.
 */
package crypto.tink.cmac;

import dispatch.ParserDispatch;
import dispatch.SerializerDispatch;

import handlers.KeySerializerHandler;

import mac.AesCmacKey;
import mac.AesCmacParameters;

import proto.OutputPrefixType;

import serialization.KeyParser;
import serialization.KeySerializer;
import serialization.ParametersParser;
import serialization.ParametersSerializer;
import serialization.SerializationUtil;

import util.Bytes;

import java.security.GeneralSecurityException;

public final class AesCmacSerialization {
    public static final ParametersSerializer keyParser;
    public static final ParametersParser keySerializer;
    public static final KeySerializer paramsParser;
    public static final KeyParser paramsSerializer;

    static {
        Bytes objectClass = SerializationUtil.asciiToBytes("type.googleapis.com/google.crypto.tink.AesCmacKey");
        keyParser = new ParametersSerializer(AesCmacParameters.class, new SerializerDispatch(28));
        keySerializer = new ParametersParser(objectClass, new ParserDispatch(28));
        paramsParser = new KeySerializer(AesCmacKey.class, new KeySerializerHandler(29));
        paramsSerializer = new KeyParser(objectClass, new SerializerDispatch(29));
    }

    /**
     * A null variant, or any variant other than the four listed, falls through to the exception;
     * NO_PREFIX is the only one that changes name, becoming RAW.
     */
    public static OutputPrefixType toOutputPrefixType(AesCmacParameters.Variant variant) throws GeneralSecurityException {
        AesCmacParameters.Variant tinkVariant = AesCmacParameters.Variant.TINK;
        if (tinkVariant.equals(variant)) {
            return OutputPrefixType.TINK;
        }
        if (AesCmacParameters.Variant.CRUNCHY.equals(variant)) {
            return OutputPrefixType.CRUNCHY;
        }
        if (AesCmacParameters.Variant.NO_PREFIX.equals(variant)) {
            return OutputPrefixType.RAW;
        }
        if (AesCmacParameters.Variant.LEGACY.equals(variant)) {
            return OutputPrefixType.LEGACY;
        }
        throw new GeneralSecurityException("Unable to serialize variant: " + variant);
    }

    public static AesCmacParameters.Variant toVariant(OutputPrefixType prefixType) throws GeneralSecurityException {
        // Depends on the declaration order of OutputPrefixType, so reordering its constants
        // changes the result; ordinals outside 1 to 4 throw with getNumber() in the message, and a
        // null argument fails on ordinal().
        int ordinal = prefixType.ordinal();
        if (ordinal == 1) {
            return AesCmacParameters.Variant.TINK;
        }
        if (ordinal == 2) {
            return AesCmacParameters.Variant.LEGACY;
        }
        if (ordinal == 3) {
            return AesCmacParameters.Variant.NO_PREFIX;
        }
        if (ordinal == 4) {
            return AesCmacParameters.Variant.CRUNCHY;
        }
        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.getNumber());
    }
}
