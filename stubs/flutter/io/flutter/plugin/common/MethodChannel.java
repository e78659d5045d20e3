// Stand-in for Flutter's MethodChannel. A call travels as a MethodCall; the reply as a one-entry map:
// {"success": value}, {"error": [code, message, details]} or null for "not implemented". Values pass
// through StandardMessageCodec, so a reply the real codec cannot carry fails here too.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      try {
        handler.onMethodCall(call, replyResult(reply));
      } catch (RuntimeException e) {
        reply.reply(errorEnvelope("error", e.getMessage(), String.valueOf(e)));
      }
    });
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCall call = new MethodCall(method, StandardMessageCodec.INSTANCE.copy(arguments));
    messenger.send(name, call, callback == null ? null : reply -> deliver(reply, callback));
  }

  /** Wraps a channel reply as the Result that a call handler answers through. */
  public static Result replyResult(BinaryMessenger.BinaryReply reply) {
    return new Result() {
      @Override
      public void success(Object result) {
        reply.reply(Collections.singletonMap("success", StandardMessageCodec.INSTANCE.copy(result)));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(errorEnvelope(errorCode, errorMessage, errorDetails));
      }

      @Override
      public void notImplemented() {
        reply.reply(null);
      }
    };
  }

  static Map<String, Object> errorEnvelope(String code, String message, Object details) {
    return Collections.singletonMap("error",
        Arrays.asList(code, message, StandardMessageCodec.INSTANCE.copy(details)));
  }

  /** Hands a reply envelope to the Result that waits for it. */
  public static void deliver(Object reply, Result callback) {
    if (reply == null) {
      callback.notImplemented();
      return;
    }
    Map<?, ?> envelope = (Map<?, ?>) reply;
    if (envelope.containsKey("success")) {
      callback.success(envelope.get("success"));
    } else {
      java.util.List<?> error = (java.util.List<?>) envelope.get("error");
      callback.error((String) error.get(0), (String) error.get(1), error.get(2));
    }
  }
}
