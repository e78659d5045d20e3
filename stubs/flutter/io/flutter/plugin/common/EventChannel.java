// Stand-in for Flutter's EventChannel. The Dart side listens or cancels with the method calls "listen"
// and "cancel"; each event comes back on the same channel as a reply envelope of MethodChannel
// ({"success": event} or {"error": [...]}), and the end of the stream as null.
package io.flutter.plugin.common;

public final class EventChannel {
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = (MethodCall) message;
      MethodChannel.Result result = MethodChannel.replyResult(reply);
      // Unlike Flutter's EventChannel, a repeat listen skips onCancel, and a throwing onListen is
      // not answered as an error.
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, sink());
        result.success(null);
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
        result.success(null);
      } else {
        result.notImplemented();
      }
    });
  }

  private EventSink sink() {
    return new EventSink() {
      @Override
      public void success(Object event) {
        MethodChannel.replyResult(reply -> messenger.send(name, reply, null)).success(event);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        MethodChannel.replyResult(reply -> messenger.send(name, reply, null))
            .error(errorCode, errorMessage, errorDetails);
      }

      @Override
      public void endOfStream() {
        messenger.send(name, null, null);
      }
    };
  }
}
