// Stand-in for Flutter's BinaryMessenger: no registry serves Flutter's embedding.
package io.flutter.plugin.common;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's messenger: the Dart side sends a call on a named channel and gets its
 * reply, and hears every call that the app makes on a channel. Messages pass as objects, not as
 * encoded bytes. As in Flutter, a reply off the main thread throws and Dart gets none.
 */
public class BinaryMessenger {
    public interface DartListener {
        void onMethodCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private DartListener dartListener;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeMethod(String channel, String method, Object arguments) {
        if (dartListener != null) dartListener.onMethodCall(channel, method, arguments);
    }

    /** The Dart side listens to the calls that the app sends back. */
    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** The Dart side calls a method; false when no handler is set on that channel. */
    public boolean send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onMainThread();
                reply.success(result);
            }

            @Override
            public void notImplemented() {
                onMainThread();
                reply.notImplemented();
            }
        });
        return true;
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("reply off the main thread: " + Thread.currentThread().getName());
    }
}
