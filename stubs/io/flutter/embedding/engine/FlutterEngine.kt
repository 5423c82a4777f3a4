// Stand-in for Flutter's Android embedding (not served by Maven Central); the Flutter engine is a host.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * The context is ignored, and no Dart runtime starts.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
