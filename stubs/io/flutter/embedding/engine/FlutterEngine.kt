// Stand-in for Flutter's engine (not served by any registry here): it runs no Dart code and
// only holds the messenger that carries method calls between the Dart side and the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
