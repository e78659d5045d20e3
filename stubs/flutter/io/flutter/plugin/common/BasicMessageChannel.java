// Stand-in for Flutter's BasicMessageChannel: only the handler types that the code implements.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  /**
   * Unlike Flutter's class, this one cannot be constructed.
   */
  private BasicMessageChannel() {}
}
