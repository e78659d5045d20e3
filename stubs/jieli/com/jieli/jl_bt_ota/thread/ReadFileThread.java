// Stand-in for the firmware-update library com.jieli.jl_bt_ota: reads a firmware file off the
// caller's thread and answers on the main thread through b (the bytes) or a (an error).
package com.jieli.jl_bt_ota.thread;

import android.os.Handler;
import android.os.Looper;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ReadFileThread implements Runnable {
  private final String path;
  private final IActionCallback<byte[]> callback;

  public ReadFileThread(String path, IActionCallback<byte[]> callback) {
    this.path = path;
    this.callback = callback;
  }

  @Override
  public void run() {
    Handler main = new Handler(Looper.getMainLooper());
    try {
      byte[] data = Files.readAllBytes(Paths.get(path));
      main.post(() -> b(this, data));
    } catch (IOException | RuntimeException e) {
      main.post(() -> a(this, new BaseError(4097, 0, "Cannot read firmware file: " + e.getMessage())));
    }
  }

  public static void a(ReadFileThread thread, BaseError error) {
    thread.callback.onError(error);
  }

  public static void b(ReadFileThread thread, byte[] data) {
    thread.callback.onSuccess(data);
  }
}
