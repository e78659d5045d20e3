/*
 * Gathers unrelated callbacks and helpers in one class whose instances carry an integer classId;
 * only construct and dispatch branch on it, and the other interface methods behave the same for
 * every id. Its main work converts HMAC data: parseKey turns a HmacKey serialization into HmacKey
 * and HmacParameters, and serializeParameters turns HmacParameters into a key template, both
 * through the HmacProtoSerialization converters for hash type and output prefix. The static
 * helpers build strings or pass messages to logging calls, and parseHapticFeedbackType maps a name
 * to its integer, with sneakyThrow raising checked exceptions undeclared.
 */
package crypto.tink.cmac;

import state.PendingState;
import state.ResolvedState;
import state.State;
import state.StateMachine;

import serialization.KeyParsingFunctions;
import serialization.ParametersSerializationFunctions;
import serialization.ProtoKeySerialization;
import serialization.ProtoParametersSerialization;

import proto.HashTypeProto;
import proto.HmacKeyFormatProto;
import proto.HmacKeyProto;
import proto.HmacParamsProto;
import proto.KeyTemplateProto;
import proto.OutputPrefixType;

import android.content.Context;

import androidx.datastore.preferences.protobuf.s_2;

import config.StorageConfig;

import cn.jpush.android.helper.Logger;

import com.alibaba.fastjson.parser.JSONLexerBase;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.huawei.hms.support.log.HMSLog;

import keycipher.KeyCipher;
import keycipher.KeyCipherFactory;
import keycipher.KeystoreKeyCipher;

import logging.LogUtils;

import mac.HmacKey;
import mac.HmacParameters;

import model.Key;

import params.Parameters;

import secret.SecretValue;

import transition.TransitionController;

import util.Bytes;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import okio.Path;

public final class KeyPrefixBuilder implements ParametersSerializationFunctions.Function, KeyParsingFunctions.Function, ObjectConstructor, KeyCipherFactory, StateMachine.Transformer, TransitionController.Notifier {
    /**
     * Chooses the branch in construct (12) and dispatch (22); no other method reads it.
     */
    public final int classId;

    public KeyPrefixBuilder(int classId) {
        this.classId = classId;
    }

    /**
     * Walks the ints from s_2.c(8) in order and returns the first one whose name equals str; for
     * example, "HapticFeedbackType.heavyImpact" yields 4 once 4 is reached. A value outside 1 to 8
     * hits throw null, which is a NullPointerException, and no match throws NoSuchFieldException;
     * the catch passes either to sneakyThrow, so callers get it unchecked and undeclared.
     */
    public static int parseHapticFeedbackType(String str) {
        try {
            for (int type : s_2.c(8)) {
                // type 1 has no name and only matches a null input
                String name = null;
                switch (type) {
                    case 1:
                        break;
                    case 2:
                        name = "HapticFeedbackType.lightImpact";
                        break;
                    case 3:
                        name = "HapticFeedbackType.mediumImpact";
                        break;
                    case 4:
                        name = "HapticFeedbackType.heavyImpact";
                        break;
                    case 5:
                        name = "HapticFeedbackType.selectionClick";
                        break;
                    case 6:
                        name = "HapticFeedbackType.successNotification";
                        break;
                    case 7:
                        name = "HapticFeedbackType.warningNotification";
                        break;
                    case 8:
                        name = "HapticFeedbackType.errorNotification";
                        break;
                    default:
                        throw null;
                }
                // A null name matches only a null str, and a non-null name is compared with
                // equals, so a null str never reaches equals.
                if (name == null && str == null || name != null && name.equals(str)) {
                    return type;
                }
            }
            throw new NoSuchFieldException(concatStrings("No such HapticFeedbackType: ", str));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the lexer char at the sum of all three ints; for example, 10, 2 and 1 read index 13.
     */
    public static char charAtOffset(int base, int i10, int offset, JSONLexerBase lexer) {
        return lexer.charAt(base + i10 + offset);
    }

    /**
     * Output order is prefix, i9, str, i10: (3, 7, "x=", ",") gives "x=3,7".
     */
    public static String concatIntsWithStrings(int i9, int i10, String prefix, String str) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(i9);
        sb.append(str);
        sb.append(i10);
        return sb.toString();
    }

    /**
     * StringBuilder.append writes "null" for a null argument, while a null prefix makes the
     * StringBuilder constructor throw NullPointerException; the same holds for the concat helpers
     * below that start from a prefix.
     */
    public static String concatInt(int i9, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(i9);
        return sb.toString();
    }

    public static String concatClass(Class<?> clazz, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(clazz);
        return sb.toString();
    }

    public static String concatObject(Object obj, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(obj);
        return sb.toString();
    }

    public static String concatStrings(String prefix, String str) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(str);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder, which stays changed, and returns its whole content, not
     * only the part just appended.
     */
    public static String appendLong(StringBuilder sb, long value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String concatPath(Path path, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(path);
        return sb.toString();
    }

    /**
     * tag becomes the start of the message text and fmt is passed as HMSLog.i's first argument.
     */
    public static void logInt(int value, String tag, String fmt) {
        StringBuilder sb = new StringBuilder(tag);
        sb.append(value);
        HMSLog.i(fmt, sb.toString());
    }

    /**
     * Values are autoboxed; if k1 equals k2, the second put replaces the first and the map holds
     * v2.
     */
    public static void putInts(int v1, HashMap hashMap, String k1, int v2, String k2) {
        hashMap.put(k1, v1);
        hashMap.put(k2, v2);
    }

    /**
     * Hands LogUtils.logError a fresh builder seeded with prefix rather than a finished string.
     */
    public static void logException(Exception e, String prefix, String tag) {
        LogUtils.logError(e, new StringBuilder(prefix), tag);
    }

    public static void logDebug(String prefix, String message, String tag) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(message);
        Logger.d(tag, sb.toString());
    }

    public static void logDebugThrowable(String prefix, String tag, Throwable e) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(e);
        Logger.d(tag, sb.toString());
    }

    /**
     * Mutates the caller's builder, appending a null message as "null", before the text goes to
     * f_2.i with tag.
     */
    public static void appendMessage(Throwable e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        cn.jiguang.x.f_2.i(tag, sb.toString());
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    /**
     * Resolves a PendingState into a new ResolvedState carrying the same value; any other state,
     * including an already resolved one, comes back as the same instance, and null comes back as
     * null.
     */
    @Override // StateMachine.Transformer
    public State transform(State state) {
        int marker = MaskableFrameLayout.c;
        if (state instanceof PendingState) {
            PendingState pending = (PendingState) state;
            return new ResolvedState(pending.value);
        }
        return state;
    }

    /**
     * Builds a new KeystoreKeyCipher on every call; exceptions from its constructor propagate
     * unchanged.
     */
    @Override // KeyCipherFactory
    public KeyCipher create(Context context, StorageConfig config) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        return new KeystoreKeyCipher(context, config);
    }

    /**
     * classId 12 selects ConstructorConstructor.j(); every other id falls through to r().
     */
    @Override // com.google.gson.internal.ObjectConstructor
    public Object construct() {
        switch (this.classId) {
            case 12:
                return ConstructorConstructor.j();
            default:
                return ConstructorConstructor.r();
        }
    }

    /**
     * The type-URL check sits outside the try, so a mismatch escapes as IllegalArgumentException
     * rather than GeneralSecurityException.
     */
    @Override // KeyParsingFunctions.Function
    public Key parseKey(ProtoKeySerialization serialization) throws GeneralSecurityException {
        if (!serialization.typeUrl.equals("type.googleapis.com/google.crypto.tink.HmacKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey");
        }
        try {
            HmacKeyProto hmacKey = HmacKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry());
            // GeneralSecurityException is not among the caught types, so a version failure leaves
            // with its own message.
            if (hmacKey.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
            HmacParameters.Builder builder = HmacParameters.builder();
            // Key size is taken from the stored bytes, not from a proto field: a 32-byte key value
            // gives keySizeBytes 32.
            builder.keySizeBytes = hmacKey.getKeyValue().size();
            builder.tagSizeBytes = hmacKey.getParams().getTagSize();
            builder.hashType = (HmacParameters.HashType) HmacProtoSerialization.hashTypeConverter.fromProto(hmacKey.getParams().getHash());
            builder.variant = (HmacParameters.Variant) HmacProtoSerialization.outputPrefixConverter.fromProto(serialization.outputPrefixType);
            HmacParameters keyParams = builder.build();
            HmacKey.Builder builder2 = new HmacKey.Builder();
            builder2.keyBytes = null;
            builder2.idRequirement = null;
            builder2.parameters = keyParams;
            byte[] keyBytes = hmacKey.getKeyValue().toByteArray();
            builder2.keyBytes = new SecretValue(5, Bytes.copyFrom(keyBytes));
            builder2.idRequirement = serialization.idRequirement;
            return builder2.build();
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            throw new GeneralSecurityException("Parsing HmacKey failed");
        }
    }

    /**
     * classId 22 passes controller to listener.handle; any other id calls listener.clear().
     */
    @Override // TransitionController.Notifier
    public void dispatch(TransitionController.Listener listener, TransitionController controller, boolean flag) {
        switch (this.classId) {
            case 22:
                listener.handle(controller);
                break;
            default:
                listener.clear();
                break;
        }
    }

    /**
     * Casts without a check, so a non-HMAC Parameters throws ClassCastException. Builds
     * HmacParamsProto from tag size and hash, nests it with the key size in HmacKeyFormatProto,
     * stores that message's bytes as the template value, and maps the variant to the output
     * prefix.
     */
    @Override // ParametersSerializationFunctions.Function
    public ProtoParametersSerialization serializeParameters(Parameters parameters) throws GeneralSecurityException {
        HmacParameters params = (HmacParameters) parameters;
        KeyTemplateProto.Builder templateBuilder = KeyTemplateProto.newBuilder();
        templateBuilder.setTypeUrl("type.googleapis.com/google.crypto.tink.HmacKey");
        GeneratedMessageLite.Builder hmacKey = HmacKeyFormatProto.newBuilder();
        GeneratedMessageLite.Builder hmacParamsBuilder = HmacParamsProto.newBuilder();
        int tagSize = params.tagSizeBytes;
        // copyOnWrite must come before each direct write to builder.instance, so the builder owns
        // a mutable message; skipping it could alter a message already returned by build().
        hmacParamsBuilder.copyOnWrite();
        HmacParamsProto.setTagSize((HmacParamsProto) hmacParamsBuilder.instance, tagSize);
        HashTypeProto hashType = (HashTypeProto) HmacProtoSerialization.hashTypeConverter.toProto(params.hashType);
        hmacParamsBuilder.copyOnWrite();
        HmacParamsProto.setHash((HmacParamsProto) hmacParamsBuilder.instance, hashType);
        HmacParamsProto hmacParams = (HmacParamsProto) hmacParamsBuilder.build();
        hmacKey.copyOnWrite();
        HmacKeyFormatProto.setParams((HmacKeyFormatProto) hmacKey.instance, hmacParams);
        hmacKey.copyOnWrite();
        HmacKeyFormatProto.setKeySize((HmacKeyFormatProto) hmacKey.instance, params.keySizeBytes);
        templateBuilder.setValue(((HmacKeyFormatProto) hmacKey.build()).toByteString());
        templateBuilder.setOutputPrefixType((OutputPrefixType) HmacProtoSerialization.outputPrefixConverter.toProto(params.variant));
        return ProtoParametersSerialization.create(templateBuilder.build());
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable, checked or not, is
     * rethrown without a throws clause; the RuntimeException return type only lets callers write
     * throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
