// Stand-in for Flutter's embedding (DartExecutor): the messenger that keeps each channel's handler
// and where the Dart side's calls come in, through call().
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Hands the Dart side's call of {@code method} on {@code channel} to that channel's handler. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        // Arguments skip Flutter's codec, and an unregistered channel throws here, where Flutter
        // replies empty.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }
}
