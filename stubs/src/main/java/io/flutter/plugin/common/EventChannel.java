// Stand-in for the Flutter embedding's EventChannel: when the Dart side listens, the StreamHandler
// gets a sink whose events reach that listener.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // Unlike Flutter, a second listen here does not first cancel the earlier stream,
                // and the sink keeps sending after cancel.
                handler.onListen(call.arguments, event -> messenger.send(name, event));
                reply.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }

    public interface EventSink {
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }
}
