// Stand-in for Flutter's BinaryMessenger (the engine is not served on Maven Central): the bus
// between native channels and the Dart side of the stand-in engine, carrying plain Java values
// instead of encoded messages.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the MethodCallHandler or StreamHandler of a channel; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a method call from native code to the Dart side of a channel. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
