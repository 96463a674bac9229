// Stand-in for Flutter's FlutterEngine: no registry serves Flutter's embedding.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for Flutter's engine: it holds only the Dart executor whose messenger joins the
 * channels to the Dart side.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
