// Stand-in for the Flutter embedding's BinaryMessenger: it carries channel messages between the
// app and the Dart side as objects, without Flutter's codecs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the app's handler for what the Dart side sends on the channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Sends a message from the app to the Dart side's listener on the channel. */
    void send(String channel, Object message);

    interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }
}
