/*
 * Stand-in for Flutter's BinaryMessenger, which no registry serves: the link between the Dart UI
 * and the app's MethodChannels. Each channel's handler is registered under the channel's name, and
 * send plays the Dart side: it delivers a MethodCall to that handler, whose answer reaches the given
 * Result whenever the handler gives it. Messages stay Java objects, as no Dart code runs here.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        handlers.get(channel).onMethodCall(call, reply);
    }
}
