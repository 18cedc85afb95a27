/*
 * Stand-in for Flutter's engine, which no registry serves: it runs no Dart code and only holds the
 * DartExecutor whose messenger links the app's MethodChannels to whoever plays the Dart side.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
