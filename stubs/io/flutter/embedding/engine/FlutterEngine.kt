// Stand-in for the Flutter Android embedding's FlutterEngine: it runs no Dart code, it only holds
// the messenger and the platform views that the app registers.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Takes no Context, unlike Flutter's, and starts nothing.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
