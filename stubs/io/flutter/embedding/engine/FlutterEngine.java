// Stand-in for Flutter's embedding (FlutterEngine): no renderer or Dart runtime, only the
// executor through which channel calls pass.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    /**
     * Flutter's engine needs a Context; this one doesn't.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
