// Stand-in for the tracing SDK's local log (com.apm.insight.log.VLog, not served by any registry):
// lines are buffered, then appended by flush (or once 100 wait) to files/apm/vlog.log as
// "<epoch ms> <level letter> <tag>: <message>"; past the size given at init the older half is dropped.
package com.apm.insight.log;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class VLog {
  private static final List<String> buffer = new ArrayList<>();
  private static File file;
  private static long maxBytes;
  private static int level = android.util.Log.VERBOSE;

  private VLog() {
  }

  /** Opens the log at the app's files dir; maxSizeMb caps the file. */
  public static synchronized void init(Context context, int maxSizeMb) {
    File dir = new File(context.getFilesDir(), "apm");
    if (!dir.isDirectory() && !dir.mkdirs()) return;
    file = new File(dir, "vlog.log");
    maxBytes = maxSizeMb * 1024L * 1024L;
  }

  /** The log file, or null before a successful init. */
  public static synchronized File logFile() {
    return file;
  }

  public static synchronized boolean isInitSuccess() {
    return file != null;
  }

  /** Lines below this android.util.Log level are not written. */
  public static synchronized void changeLevel(int newLevel) {
    level = newLevel;
  }

  public static void d(String tag, String message) {
    write(android.util.Log.DEBUG, "D", tag, message);
  }

  public static void i(String tag, String message) {
    write(android.util.Log.INFO, "I", tag, message);
  }

  public static void w(String tag, String message) {
    write(android.util.Log.WARN, "W", tag, message);
  }

  public static void e(String tag, String message) {
    write(android.util.Log.ERROR, "E", tag, message);
  }

  private static synchronized void write(int lineLevel, String letter, String tag, String message) {
    if (file == null || lineLevel < level) return;
    buffer.add(System.currentTimeMillis() + " " + letter + " " + tag + ": " + message.replace('\n', ' '));
    if (buffer.size() >= 100) flush();
  }

  public static synchronized void flush() {
    if (file == null || buffer.isEmpty()) return;
    try {
      Files.write(file.toPath(), buffer, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      buffer.clear();
      if (file.length() > maxBytes) {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Files.write(file.toPath(), lines.subList(lines.size() / 2, lines.size()), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      android.util.Log.w("VLog", "flush failed: " + e);
    }
  }
}
