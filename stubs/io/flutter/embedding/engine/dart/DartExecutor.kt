// Stand-in for the Flutter Android embedding's DartExecutor: no Dart code runs here.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no FlutterJNI or AssetManager, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
