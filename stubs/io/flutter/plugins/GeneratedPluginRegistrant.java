/*
 * Stand-in for the file that Flutter's tool generates in a real app to register each Dart plugin
 * with the engine. Here there are no plugins to register.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
