// Stand-in for Flutter's DartExecutor: the engine's messenger. Besides the native side it plays
// the Dart side: it calls channels, listens to event channels and answers native invocations, and
// delivers every call on the main looper as the engine does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        mainHandler.post(() -> {
            MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
            MethodChannel.Result answer = reply != null ? reply : new IgnoredResult();
            if (handler == null) {
                answer.notImplemented();
            } else {
                handler.onMethodCall(call, answer);
            }
        });
    }

    /** Dart side: calls a method on a native channel; the reply goes to result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        mainHandler.post(() -> {
            Object handler = nativeHandlers.get(channel);
            if (handler instanceof MethodChannel.MethodCallHandler) {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
            } else {
                result.notImplemented();
            }
        });
    }

    /** Dart side: starts listening to a native event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        mainHandler.post(() -> streamHandler(channel).onListen(arguments, events));
    }

    /** Dart side: stops listening to a native event channel. */
    public void cancel(String channel, Object arguments) {
        mainHandler.post(() -> streamHandler(channel).onCancel(arguments));
    }

    /** Dart side: answers the methods that native code invokes on a channel; null removes it. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    private EventChannel.StreamHandler streamHandler(String channel) {
        Object handler = nativeHandlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        return (EventChannel.StreamHandler) handler;
    }

    /** Takes the reply of an invocation that asked for none. */
    private static final class IgnoredResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
