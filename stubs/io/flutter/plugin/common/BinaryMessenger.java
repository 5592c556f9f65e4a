// Stand-in for Flutter's BinaryMessenger (the Flutter engine is a host program, not rebuilt here).
// No bytes cross a wire: channels register their handlers by name, and the Dart side's part (an
// example or a test) calls a method on a channel or listens to an event channel through it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methods = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();

    synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methods.remove(channel); else methods.put(channel, handler);
    }

    synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streams.remove(channel); else streams.put(channel, handler);
    }

    /**
     * Calls {@code method} on {@code channel} as Dart's invokeMethod does and returns the value the
     * handler succeeded with. Like Dart, a missing handler or notImplemented throws
     * (UnsupportedOperationException), and an error reply throws IllegalStateException.
     */
    public Object invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = methods.get(channel);
        }
        if (handler == null) throw new UnsupportedOperationException("no handler on " + channel);
        Object[] reply = new Object[2];
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success";
                reply[1] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error";
                reply[1] = errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        if ("success".equals(reply[0])) return reply[1];
        if ("error".equals(reply[0])) throw new IllegalStateException((String) reply[1]);
        if ("notImplemented".equals(reply[0])) throw new UnsupportedOperationException(method + " not implemented on " + channel);
        throw new IllegalStateException(method + " on " + channel + " gave no reply");
    }

    /** Starts listening to an event channel; its events reach {@code sink}. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        stream(channel).onListen(arguments, sink);
    }

    /** Cancels the listen on an event channel. */
    public void cancel(String channel, Object arguments) {
        stream(channel).onCancel(arguments);
    }

    private synchronized EventChannel.StreamHandler stream(String channel) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) throw new UnsupportedOperationException("no stream handler on " + channel);
        return handler;
    }
}
