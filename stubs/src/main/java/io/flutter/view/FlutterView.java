// Stand-in for the Flutter embedding's FlutterView, without the engine: it routes channel messages
// between the app's handlers and the Dart side. The Dart side's calls (call, listen, receive) are
// this stand-in's own, for the start example and the tests.
package io.flutter.view;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class FlutterView implements BinaryMessenger {
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<Object>> dartReceivers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        Consumer<Object> receiver = dartReceivers.get(channel);
        if (receiver != null) {
            receiver.accept(message);
        }
    }

    /** The Dart side calls method on channel; with no handler there, Flutter answers notImplemented. */
    public void dartCall(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
    }

    /** The Dart side receives what the app sends on channel: events, or MethodCalls from invokeMethod. */
    public void dartReceive(String channel, Consumer<Object> receiver) {
        dartReceivers.put(channel, receiver);
    }

    /** The Dart side listens on an event channel: its events go to receiver. */
    public void dartListen(String channel, Consumer<Object> receiver, MethodChannel.Result reply) {
        dartReceive(channel, receiver);
        dartCall(channel, "listen", null, reply);
    }
}
