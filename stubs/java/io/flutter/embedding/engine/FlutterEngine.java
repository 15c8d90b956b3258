// Stand-in for the Flutter embedding's FlutterEngine (the Flutter engine is not available here):
// it only holds the DartExecutor through which the Dart side and the platform exchange messages.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
