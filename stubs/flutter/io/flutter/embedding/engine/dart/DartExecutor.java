// Stand-in for the Flutter engine's DartExecutor: the engine's messenger. It also plays the Dart side
// for the run driver and the tests: call a method on a channel, listen on an event channel, and answer
// calls that the platform side makes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    BinaryMessageHandler handler = dartHandlers.get(channel);
    if (handler != null) {
      handler.onMessage(message, callback == null ? reply -> {} : callback);
    } else if (callback != null) {
      callback.reply(null);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) platformHandlers.remove(channel);
    else platformHandlers.put(channel, handler);
  }

  /** The Dart side calls {@code method} on {@code channel}; the reply comes to {@code result}. */
  public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
    BinaryMessageHandler handler = platformHandlers.get(channel);
    if (handler == null) {
      result.error("MissingPluginException",
          "No implementation found for method " + method + " on channel " + channel, null);
      return;
    }
    MethodCall call = new MethodCall(method, StandardMessageCodec.INSTANCE.copy(arguments));
    // As in the engine, a call is answered once; a second answer throws.
    AtomicBoolean answered = new AtomicBoolean();
    handler.onMessage(call, reply -> {
      if (answered.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
      MethodChannel.deliver(reply, result);
    });
  }

  /** The Dart side listens on the event channel {@code channel}; events come to {@code events}. */
  public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
    dartHandlers.put(channel, (message, reply) -> {
      if (message == null) events.endOfStream();
      else MethodChannel.deliver(message, new MethodChannel.Result() {
        @Override
        public void success(Object event) {
          events.success(event);
        }

        @Override
        public void error(String code, String message, Object details) {
          events.error(code, message, details);
        }

        @Override
        public void notImplemented() {}
      });
    });
    invokeFromDart(channel, "listen", arguments, new MethodChannel.Result() {
      @Override
      public void success(Object ignored) {}

      @Override
      public void error(String code, String message, Object details) {
        events.error(code, message, details);
      }

      @Override
      public void notImplemented() {}
    });
  }

  /** The Dart side answers the calls that the platform side makes on {@code channel}. */
  public void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, (message, reply) ->
        handler.onMethodCall((MethodCall) message, MethodChannel.replyResult(reply)));
  }
}
