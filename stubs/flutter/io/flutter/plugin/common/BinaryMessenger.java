// Stand-in for the Flutter engine's BinaryMessenger (the real engine is not served by any registry).
// Messages are the values Flutter's standard codec carries, checked and copied by StandardMessageCodec
// instead of being encoded to bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }

  /** Sends a message from the platform side to the Dart side of {@code channel}. */
  void send(String channel, Object message, BinaryReply callback);

  /** Sets the platform side's handler of messages that the Dart side sends on {@code channel}. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);
}
