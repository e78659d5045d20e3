/*
 * Encrypts by handing the array's length and the array to a helper.
 */
package app.apm.core;

import com.bytedance.applog.encryptor.EncryptorUtil;

import crypto.Encryptor;

public final class ByteEncryptor implements Encryptor {
    @Override
    public final byte[] encrypt(byte[] bytes) {
        return EncryptorUtil.a(bytes.length, bytes);
    }
}
