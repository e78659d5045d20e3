/*
 * Static one-line helpers over Android platform calls for biometric prompts, keystore key specs
 * and image decoding; each forwards its arguments to a single platform method and keeps no state.
 */
package com.valdetec.flutter_inappwebview_android.webview;

import android.graphics.ImageDecoder;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import com.pellanex.sdk.core.keepalive.KeepAliveDialogActionListener;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

/**
 * 生物识别、密钥库与图片解码相关平台调用的简单封装。
 */
public final class a_2 {

  public static BiometricPrompt.CryptoObject c(Cipher cipher) {
    return new BiometricPrompt.CryptoObject(cipher);
  }

  public static void g(ImageDecoder decoder) {
    // Software allocation makes decoded bitmaps software-backed, so their pixels can be read and
    // edited, which hardware bitmaps do not allow.
    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
  }

  public static void h(
          BiometricPrompt.Builder builder,
          CharSequence text,
          ExecutorService executor,
          KeepAliveDialogActionListener listener) {
    builder.setNegativeButton(text, executor, listener);
  }

  public static void j(KeyGenParameterSpec.Builder builder) {
    // Keys generated from this spec can be used only while the device is unlocked.
    builder.setUnlockedDeviceRequired(true);
  }

  // 仅做类型转换，不使用结果
  public static void m(Object authResult) {
    BiometricPrompt.AuthenticationResult result = (BiometricPrompt.AuthenticationResult) authResult;
  }
}
