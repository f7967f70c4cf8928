// Stand-in for Flutter's embedding (EventChannel): only the types that MainActivity implements.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's success, error, endOfStream.
 */
public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
    }
}
